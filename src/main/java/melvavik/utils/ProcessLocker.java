/*
 * Guards a process with a lock file that holds its PID. lock either reads the PID from an existing
 * lock file that can't be deleted and fails, or writes this process's PID and holds a shared file
 * lock. unlock releases that lock and deletes the file. One instance is shared through
 * getInstance.
 */
package melvavik.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;

public class ProcessLocker
{
	private static ProcessLocker _instance = null;
	
	/**
	 * The first getInstance call fixes the lock file name, either the thread name or lockName;
	 * later calls return the same object and ignore their argument.
	 */
	public static ProcessLocker getInstance()
	{
		if (_instance == null)
		{
			_instance = new ProcessLocker(Thread.currentThread().getName() + "");
		}
		
		return _instance;
	}
	
	public static ProcessLocker getInstance(String lockName)
	{
		if (_instance == null)
		{
			_instance = new ProcessLocker(lockName);
		}
		
		return _instance;
	}
	
	private String _lockFileName;
	private File _lockFile;
	private FileLock _lock;
	private int _pid;
	
	public ProcessLocker(String lockFile)
	{
		_lockFileName = lockFile;
	}
	
	public boolean lock()
	{
		_lockFile = new File(_lockFileName);
		// A lock file that can be deleted counts as stale and is replaced; only one that can't be
		// deleted is read as another owner's PID.
		if (_lockFile.exists() && !_lockFile.delete())
		{
			try
			{
				RandomAccessFile pidFile = new RandomAccessFile(_lockFileName, "");
				ByteBuffer data = ByteBuffer.allocate((int) pidFile.getChannel().size());
				pidFile.getChannel().read(data);
				_pid = Integer.parseInt(new String(data.array()));
				
				pidFile.close();
			}
			catch (IOException e)
			{}
			
			return false;
		}
		else
		{
			try
			{
				RandomAccessFile pidFile = new RandomAccessFile(_lockFileName, "");
				// The runtime name is split at '@' and its first part is parsed as this process's
				// PID.
				String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
				_pid = Integer.parseInt(pid);
				
				pidFile.write(pid.getBytes(""));
				_lock = pidFile.getChannel().lock(0, Long.MAX_VALUE, true);
				
				return true;
			}
			catch (Exception e)
			{}
		}
		
		return false;
	}
	
	public int getPID()
	{
		return _pid;
	}
	
	/**
	 * Errors are swallowed, including the one raised when unlock is called before a successful
	 * lock.
	 */
	public void unlock()
	{
		try
		{
			_lock.release();
			_lock.channel().close();
			_lockFile.delete();
		}
		catch (Exception e)
		{}
	}
}
