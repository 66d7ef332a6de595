package oracle.json.restcommon;

import java.util.Iterator;
import java.util.List;

import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;

/**
 * A cursor over documents already in a list.
 */
public class OracleListCursor implements OracleCursor
{
    private final Iterator<OracleDocument> iter;

    public OracleListCursor(List<OracleDocument> docs)
    {
        // The iterator is taken now, so the cursor walks the list as it is iterated.
        iter = docs.iterator();
    }

    /**
     * Returns null after the last document.
     */
    @Override
    public OracleDocument next()
    {
        // Null marks the end, as callers of the cursor expect.
        return iter.hasNext() ? iter.next() : null;
    }

    @Override
    public void close()
    {
    }
}
