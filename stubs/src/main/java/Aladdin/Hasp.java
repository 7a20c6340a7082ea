package Aladdin;

/**
 * Stand-in for the licence key's vendor API. There is no key here: every call fails and leaves the
 * status STATUS_NO_KEY, which the callers treat as an error, and no key data is ever returned.
 */
public class Hasp
{
	/** The status that every call leaves: no key is present. */
	public static final int STATUS_NO_KEY = -1;

	public static final String HASP_KEYINFO = "keyinfo";

	public Hasp( long feature )
	{
	}

	public void login( String vendorCode )
	{
	}

	public void logout()
	{
	}

	public void encrypt( byte[] data )
	{
	}

	public void decrypt( byte[] data )
	{
	}

	public String getSessionInfo( String format )
	{
		return null;
	}

	public int getSize( long fileId )
	{
		return 0;
	}

	public void read( long fileId, int offset, byte[] data )
	{
	}

	public void write( long fileId, int offset, byte[] data )
	{
	}

	public void update( String update )
	{
	}

	/** Always STATUS_NO_KEY: no call succeeds. */
	public int getLastError()
	{
		return STATUS_NO_KEY;
	}
}
