/*
 * Hands out unique long keys for each sequence type by reserving them from the database in blocks
 * through the stored procedure dsGetMultipleTransactionIds, then serving later requests from
 * memory. Each call to one of the two N-key methods records demand in maxRequested and callCount,
 * finds or creates the SequenceBlock for the type in blocks, and calls fillBlock when that block
 * holds fewer than N keys. fillBlock sizes the reservation with batchSize and calls
 * getNextKeyAfterIncrementingBy, which accepts only SEQUENCE_TRANSACTION. The demand counters are
 * shared by both N-key methods and by every sequence type on one instance.
 */
package com.allevia.common.security.shared;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.HashMap;

public class SequenceGenerator
{
	/**
	 * Keyed by the Short sequence type; Short keys with equal values find the same block.
	 */
	private HashMap blocks = new HashMap();
	/**
	 * Largest N seen since the last reset, which sets the batch size.
	 */
	private int maxRequested = 0;
	/**
	 * Counts calls to both N-key methods; on every 50th call maxRequested is reset to that call's
	 * N.
	 */
	private int callCount = 0;
	private Connection connection;
	
	public static final short SEQUENCE_TRANSACTION = 6;
	public static final String dsGetMultipleTransactionIds = "dsGetMultipleTransactionIds";
	
	public SequenceGenerator(Connection connection)
	{
		this.connection = connection;
	}
	
	/**
	 * This method can be used to change the JDBC connection after construction.
	 */
	public void setConnection(Connection connection)
	{
		this.connection = connection;
	}
	
	/**
	 * 	Get the next N keys of the given sequence.  
	 * 	Keys are pulled from the database in blocks and then handed out
	 * 	as needed, so that the database is hit less often.
	 */
	public long[] getNextNKeysInSequence(int N, Short sequenceType) throws Exception
	{
	    try
	    {
	        // Example: if earlier calls pushed maxRequested to 400 and the 50th call asks for 5,
	        // the reset below sets it to 5, so the next batch shrinks from 8000 to 3000 keys.
	        if (N > maxRequested)
	        	maxRequested = N;
	        
	        callCount++;
	        if (callCount == 50) 
			{
	            callCount = 0;
	            maxRequested = N;
	        }
	        
	        SequenceBlock block = (SequenceBlock) blocks.get(sequenceType);
	        if (block == null) 
			{
	            block = new SequenceBlock();
	            blocks.put(sequenceType, block);
	        }
	
	        // A new block has both values at zero, so its first request with N above zero triggers
	        // a fill; a refill overwrites the block, so keys still left in it are not handed out.
	        if (SequenceBlock.getRemaining(block) < N)
	        	fillBlock(block, sequenceType);
	        
	        long first = block.getCurrentValue();
	        // Example: first 2001 and N 3 give {2001, 2002, 2003}, and the block then points at
	        // 2004; N of zero gives an empty array.
	        long[] returnValue = createRange(first, first + N);
	        
	        block.setCurrentValue(first + N);
	        
	        return returnValue;
	     }
		 catch (Throwable e)
		 {
			 // Any error, including one from fillBlock, is rethrown as a plain Exception that
			 // carries only the message; the stack trace is printed here.
			 e.printStackTrace();
			 throw new Exception("Error getting sequence from database: " + e.getMessage());
		 }
	}
	
	public long[] getNextNKeysRangeInSequence(int N, Short sequenceType) throws Exception
	{
	    try
	    {
	        if (N > maxRequested)
	        	maxRequested = N;
	        
	        callCount++;
	        if (callCount == 50) 
			{
	            callCount = 0;
	            maxRequested = N;
	        }
	        
	        SequenceBlock block = (SequenceBlock) blocks.get(sequenceType);
	        if (block == null) 
			{
	            block = new SequenceBlock();
	            blocks.put(sequenceType, block);
	        }
	
	        if (SequenceBlock.getRemaining(block) < N)
	        	fillBlock(block, sequenceType);
	        
	        long first = block.getCurrentValue();
	        // Returns only the inclusive bounds: first 2001 and N 3 give {2001, 2003}.
	        long[] returnValue = { first, first + N - 1 };
	        
	        block.setCurrentValue(first + N);
	        
	        return returnValue;
	     }
		 catch (Throwable e)
		 {
			 e.printStackTrace();
			 throw new Exception("Error getting sequence from database: " + e.getMessage());
		 }
	}
	
	/**
	 * Reserves incrementer keys for the type in one stored-procedure call and returns the third
	 * output parameter, which fillBlock treats as the highest reserved key.
	 */
	public long getNextKeyAfterIncrementingBy(int incrementer, Short sequenceType) throws Exception
	{ 
	  	try {
			long maxValue=0;
			
			switch(sequenceType.shortValue())
			{
					case SEQUENCE_TRANSACTION :	
					{
						String generateKeys = "{call " + dsGetMultipleTransactionIds + "(?, ?, ?)}";
						CallableStatement groupOfKeysStatement=connection.prepareCall(generateKeys);
						try
						{
							// Parameter 1 is the number of keys to reserve; both output parameters
							// must be registered as BIGINT before execute.
							groupOfKeysStatement.setInt(1, incrementer);
												
							groupOfKeysStatement.registerOutParameter(2, Types.BIGINT);
							groupOfKeysStatement.registerOutParameter(3, Types.BIGINT);
						
							groupOfKeysStatement.execute();
						
							maxValue = groupOfKeysStatement.getLong(3);
						}
						finally
						{
							// Closed in finally so the statement is released even when execute or
							// getLong throws.
							groupOfKeysStatement.close();
						}
						
					} break;
					
					default:
					// Any type other than SEQUENCE_TRANSACTION ends here, and the catch below
					// wraps this into an Exception.
					throw new IllegalArgumentException("Invalid sequence type : " + sequenceType);
			}
			return maxValue;
		}catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Error getting sequence from database: " + e.getMessage());
		}
		catch (Throwable e){
			e.printStackTrace();
			throw new Exception("Error getting sequence from database: " + e.getMessage());
		}
  	}

	/*
	 * Retrieve a new block of keys. The block size grows with the largest
	 * recent request so that fewer visits to the DB are needed.
	 */
	private final void fillBlock(SequenceBlock block, Short sequenceType) throws Exception
	{
		// Tries the database up to four times; a success breaks the loop, and only the fourth
		// failure is rethrown.
		for (int count = 0; count < 4; count++) 
		{
			try
			{
				int incrementBy = batchSize();
				long maxValue = getNextKeyAfterIncrementingBy(incrementBy, sequenceType);
		        block.setMaxValue(maxValue);
		        // The reserved keys run from maxValue - incrementBy + 1 up to maxValue: with
		        // incrementBy 3000 and maxValue 5000 the block starts at 2001.
		        block.setCurrentValue(maxValue - incrementBy + 1);
				break;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (count == 3)
					throw new Exception("Error getting sequence from database: " + e.getMessage());
			}
		}
	}
	
	/**
	 * 	Builds the array of consecutive keys from first (inclusive) to max (exclusive).
	 */
	private final long[] createRange(long first, long max) 
	{
	    int size = (int) (max - first);
	    long[] elements = new long[size];
	    for (int i = 0; i < size; i++) 
	    {
	        elements[i] = first + i;
        }
 
        return elements;
    }

	/**
	 * 	Number of keys requested from the database on each hit.
	 */
	private final int batchSize() 
	{
		// At least 3000 keys per hit, otherwise 20 times the largest recent request, so
		// maxRequested 200 gives 4000; the product is int arithmetic and wraps when maxRequested
		// exceeds 107374182.
		return Math.max(3000, 20 * maxRequested);	
      }
	
	/**
	 * 	Private class Defines how much we have remaining in a block we have pulled.
	 */
	private class SequenceBlock
	{
	    /**
	     * Next key to hand out; zero until the first fill.
	     */
	    private long currentValue;
	    /**
	     * Highest key reserved by the last fill.
	     */
	    private long maxValue;

	    /**
	     * Example: after a fill that sets current to 2001 and max to 5000 this gives 2999, so a
	     * request for 3000 keys triggers a refill.
	     */
	    private final long remaining()
	    {
	        return maxValue - currentValue;
	    }

	    public long getCurrentValue()
	    {
	        return currentValue;
	    }

	    public long getMaxValue()
	    {
	        return maxValue;
	    }

	    public void setCurrentValue(long currentValue)
	    {
	        this.currentValue = currentValue;
	    }

	    public void setMaxValue(long maxValue)
	    {
	        this.maxValue = maxValue;
	    }

	    public static long getRemaining(SequenceBlock block)
	    {
	        return block.remaining();
	    }
	}
}
