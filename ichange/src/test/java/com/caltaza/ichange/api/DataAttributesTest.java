package com.caltaza.ichange.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class DataAttributesTest
{
	@Test
	public void storedAttributesLoadWithTheirValuesStatusErrorAndResultData() throws Exception
	{
		DataAttributes sent = new DataAttributes();
		sent.putValue("CHANGETYPE", "orders");
		sent.putValue("NOTE", "a=b: c\u00e9");
		sent.setStatus(Status.S_Faild);
		sent.setErrorMessage("disk full");
		// Mixes a zero byte, 0xff, a newline and '=' to check that the result data comes back byte
		// for byte.
		byte[] data = { 0, 1, (byte) 0xff, '\n', '=' };
		sent.setResultData(data);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		sent.store(wire, "reply");

		DataAttributes received = new DataAttributes();
		received.load(new ByteArrayInputStream(wire.toByteArray()));
		// Only the two putValue entries count; status, error message and result data are not among
		// the values.
		assertEquals(2, received.size());
		assertEquals("orders", received.getValue("CHANGETYPE"));
		assertEquals("a=b: c\u00e9", received.getValue("NOTE"));
		assertEquals(Status.S_Faild, received.getStatus());
		assertEquals("disk full", received.getErrorMessage());
		// ISO-8859-1 maps each byte to one char, so equal strings mean equal bytes.
		assertEquals(new String(data, "ISO-8859-1"), new String(DataAttributes.readInputStream(received.getResultData()), "ISO-8859-1"));
		// The sender can still read its result data after storing it.
		assertEquals(data.length, DataAttributes.readInputStream(sent.getResultData()).length);
	}

	@Test
	public void loadWithoutStatusOrResultKeepsSuccessAndNoError() throws Exception
	{
		DataAttributes received = new DataAttributes();
		// There are no status or result lines, so the defaults must hold.
		received.load(new ByteArrayInputStream("DBNAME=db1\n".getBytes("ISO-8859-1")));
		assertEquals(Status.S_Success, received.getStatus());
		assertNull(received.getErrorMessage());
		assertEquals("db1", received.getValue("DBNAME"));
	}
}
