/*
 * Calls DoStop(1) on its own thread after raising the core's module status to at least 8,
 * swallowing any failure.
 */
package quarivia;

public class FtpStopThread extends Thread
{
	PhoneCore phone = null;

	public FtpStopThread(PhoneCore aphone)
	{		
		super();
		phone = aphone;
	}
		
	@Override
	public void run()
	{	
		try 
		{		
			ThreadSetup.prepareThread();
			
			setName("FTPDown");	
			if(phone.modulestatus<8) phone.modulestatus=8;	
			phone.DoStop(1);
			
		} catch (Throwable t) { }
	}
}
