package com.caltaza.ichange.ukey;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Without a licence key every check refuses by throwing, and the JVM goes on.
 */
public class UKeyTest
{
	@Test
	public void intervalCheckRefusesWithoutKey()
	{
		assertRefused(new IntervalCheckTask());
	}

	@Test
	public void cumulativeTimeRefusesWithoutKey()
	{
		assertRefused(new CumulativeTimeTask(60000, 3600000));
	}

	@Test
	public void shortDataIsRejectedBeforeTheKeyIsAsked()
	{
		HaspCrypt crypt = new HaspCrypt();
		try
		{
			crypt.encrypt(new byte[HaspCrypt.AES_MIN_DATA_LEN - 1]);
			fail("encrypt took 15 bytes");
		}
		catch (HaspException e)
		{
			assertNotNull(e.getMessage());
		}
		try
		{
			crypt.decrypt(new byte[HaspCrypt.AES_MIN_DATA_LEN - 1]);
			fail("decrypt took 15 bytes");
		}
		catch (HaspException e)
		{
			assertNotNull(e.getMessage());
		}
	}

	@Test
	public void encryptOfABlockIsRefusedByTheKey()
	{
		byte[] block = new byte[HaspCrypt.AES_MIN_DATA_LEN];
		try
		{
			new HaspCrypt().encrypt(block);
			fail("encrypt succeeded without a key");
		}
		catch (HaspException e)
		{
			assertNull(e.getMessage());
		}
	}

	private static void assertRefused(Runnable task)
	{
		try
		{
			task.run();
		}
		catch (Throwable refused)
		{
			return;
		}
		fail("the check passed without a key");
	}
}
