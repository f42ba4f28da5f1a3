/*
 * Checks how JsonResultParser reads err, msg, items and timestamp, in either lowercase or
 * capitalised spelling.
 */
package me.seven.support_request.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import me.seven.support_request.result.ResultInfo;

public class JsonResultParserTest {

    private final IResultParser parser = new JsonResultParser();

    @Test
    public void lowercaseKeysWinAndItemsAreReadOnlyOnSuccess() {
        // With both spellings present, lowercase err 3 and msg m win. A nonzero err means failure,
        // so items is left null while timestamp is still read.
        ResultInfo failed = parser.parser(
                "{\"err\":3,\"Err\":0,\"msg\":\"m\",\"Msg\":\"M\",\"items\":[1],\"timestamp\":\"t\"}");
        assertFalse(failed.isSuccess);
        assertEquals(3, failed.code);
        assertEquals("m", failed.msg);
        assertNull(failed.items);
        assertEquals("t", failed.timestamp);

        ResultInfo capitalised = parser.parser("{\"Err\":0,\"Msg\":\"M\",\"items\":[1]}");
        assertTrue(capitalised.isSuccess);
        assertEquals("M", capitalised.msg);
        assertEquals("[1]", String.valueOf(capitalised.items));

        // With no err key at all, the reply counts as a success.
        assertTrue(parser.parser("{\"items\":\"x\"}").isSuccess);
    }
}
