/*
 * Reports how many bytes a value takes when serialized. Boxed primitives map to sizes measured
 * once at class load. Externalizable and Serializable objects are written to an in-memory object
 * stream and counted. Anything else gives -1.
 */
package melvavik.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SizeOf
{
	public static int BYTE;
	public static int INT;
	public static int LONG;
	public static int CHAR;
	public static int SHORT;
	
	/**
	 * Each size is measured by writing one value through DataOutputStream, giving 1 for byte, 4
	 * for int, 8 for long, 2 for char and 2 for short; on IOException the fields stay 0.
	 */
	static
	{
		try
		{
			// байт
			ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
			DataOutputStream dos1 = new DataOutputStream(baos1);
			dos1.writeByte((byte) 1);
			BYTE = baos1.toByteArray().length;
			
			// целочисленное
			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			DataOutputStream dos2 = new DataOutputStream(baos2);
			dos2.writeInt(1);
			INT = baos2.toByteArray().length;
			
			// лонг
			ByteArrayOutputStream baos3 = new ByteArrayOutputStream();
			DataOutputStream dos3 = new DataOutputStream(baos3);
			dos3.writeLong(1l);
			LONG = baos3.toByteArray().length;
			
			// символ
			ByteArrayOutputStream baos4 = new ByteArrayOutputStream();
			DataOutputStream dos4 = new DataOutputStream(baos4);
			dos4.writeChar('c');
			CHAR = baos4.toByteArray().length;
			
			// шотр
			ByteArrayOutputStream baos5 = new ByteArrayOutputStream();
			DataOutputStream dos5 = new DataOutputStream(baos5);
			dos5.writeShort((short) 1);
			SHORT = baos5.toByteArray().length;
		}
		catch (IOException e)
		{}
	}
	
	public static int of(Object obj)
	{
		if (obj instanceof Long)
		{
			return LONG;
		}
		else if (obj instanceof Byte)
		{
			return BYTE;
		}
		else if (obj instanceof Boolean)
		{
			// DataOutput writes a boolean as one byte, so BYTE is reused for Boolean.
			return BYTE;
		}
		else if (obj instanceof Integer)
		{
			return INT;
		}
		else if (obj instanceof Character)
		{
			return CHAR;
		}
		else if (obj instanceof Short)
		{
			return SHORT;
		}
		else if (obj instanceof Externalizable)
		{
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream dos = new ObjectOutputStream(baos);
				
				((Externalizable) obj).writeExternal(dos);
				// ObjectOutputStream буферизует данные, без сброса размер неполный
				dos.flush();
				// The count includes the stream header that the ObjectOutputStream constructor
				// writes, not only the externalized fields.
				return baos.toByteArray().length;
			}
			catch (IOException e)
			{}
		}
		else if (obj instanceof Serializable)
		{
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream dos = new ObjectOutputStream(baos);
				
				dos.writeObject(obj);
				dos.flush();
				return baos.toByteArray().length;
			}
			catch (IOException e)
			{}
		}
		
		// Reached for null, for types not listed above and for writes that threw IOException.
		return -1;
	}
}
