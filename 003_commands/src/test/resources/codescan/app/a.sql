-- SELECT * in a comment is fine
select * from emp;
select 'select * from x' from dual;
BEGIN
  FOR r IN (SELECT id FROM t WHERE UPPER(name) = 'X') LOOP
    UPDATE t SET x = 1 WHERE id = r.id;
    COMMIT;
  END LOOP;
  FOR i IN 1 .. 10 LOOP
    INSERT INTO t VALUES (i);
  END LOOP;
  GOTO done;
  <<done>>
  NULL;
EXCEPTION
  WHEN NO_DATA_FOUND THEN RAISE;
  WHEN OTHERS THEN
    IF 1 = 1 THEN NULL; END IF;
END;
/
