create or replace package body p as
  procedure q is
  begin
    null;
  exception
    when others then
      log_it;
      raise;
  end;
end;
/
