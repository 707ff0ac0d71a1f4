/*
 * Tests that SequenceGenerator hands out keys of a sequence as runs of consecutive numbers taken
 * from blocks it reserves in the database. Each test opens its own connection, and a new generator
 * draws fresh keys from the database rather than from another generator's block.
 */
package com.allevia.common.security.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import org.junit.Test;

public class SequenceGeneratorTest
{
    /**
     * Checks the length and that key i equals the first key plus i, e.g. 100 keys starting at k
     * end at k + 99.
     */
    private static void assertConsecutive(long[] keys, int count)
    {
        assertEquals(count, keys.length);
        for (int i = 1; i < keys.length; i++)
        {
            assertEquals(keys[0] + i, keys[i]);
        }
    }

    @Test
    public void keysComeConsecutivelyFromReservedBlocks() throws Exception
    {
        try (Connection con = TestDatabase.connect())
        {
            SequenceGenerator generator = new SequenceGenerator(con);

            long[] first = generator.getNextNKeysInSequence(100, DatabaseInteractions.SEQUENCE_TRANSACTION);
            assertConsecutive(first, 100);
            // The range form returns just the first and last key: 10 keys after the 100 used give
            // first + 100 to first + 109.
            assertArrayEquals(new long[] { first[0] + 100, first[0] + 109 },
                    generator.getNextNKeysRangeInSequence(10, DatabaseInteractions.SEQUENCE_TRANSACTION));

            // 2900 more do not fit in the first block of 3000: they come from the next block
            long[] second = generator.getNextNKeysInSequence(2900, DatabaseInteractions.SEQUENCE_TRANSACTION);
            assertConsecutive(second, 2900);
            // 110 of the 3000 keys are used, leaving 2890, fewer than 2900, so the whole request
            // starts at the next block, first + 3000.
            assertEquals(first[0] + 3000, second[0]);
        }
    }

    @Test
    public void aLargeRequestOnTheFiftiethCallReservesAllItsKeys() throws Exception
    {
        try (Connection con = TestDatabase.connect())
        {
            SequenceGenerator generator = new SequenceGenerator(con);
            for (int i = 0; i < 49; i++)
            {
                generator.getNextNKeysInSequence(1, DatabaseInteractions.SEQUENCE_TRANSACTION);
            }

            // more keys than a block of 3000, on the call that resets the largest request
            long[] large = generator.getNextNKeysInSequence(5000, DatabaseInteractions.SEQUENCE_TRANSACTION);
            // A new generator's key comes from the database; being above the last of the 5000
            // shows all of them were reserved there.
            long[] next = new SequenceGenerator(con).getNextNKeysInSequence(1, DatabaseInteractions.SEQUENCE_TRANSACTION);
            assertTrue(next[0] > large[4999]);
        }
    }

    @Test
    public void unknownSequenceTypeIsRefused() throws Exception
    {
        try (Connection con = TestDatabase.connect())
        {
            // An unsupported type value must fail with an Invalid sequence type message.
            new SequenceGenerator(con).getNextNKeysInSequence(1, Short.valueOf((short) 7));
            fail("keys for an unknown sequence type");
        }
        catch (Exception expected)
        {
            assertTrue(expected.getMessage().contains("Invalid sequence type"));
        }
    }
}
