/*
 * Builds the address of a stored object's bytes from an ObjectLocation: file path, offset and
 * size, plus the serving node's hostname, IP and port. The constructor resolves the node IP, then
 * asks checkLocal whether that IP belongs to this machine. If it does and local files are not
 * disabled, the local file's path, offset and size replace the remote ones and the location is
 * marked local. checkLocal memoizes its answers per host in a static map shared by every instance.
 */
package com.eltetix.aster.smore;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class SmoreObjectLocation {

	private static final Logger Log = Logger.getLogger(SmoreObjectLocation.class);


	public String filepath () {
		return filepath_;
	}

	public String nodeIp() {
		return nodeIp_;
	}

	public String hostname() {
		return hostname_;
	}

	public short nodePort(){
		return nodePort_;
	}

	public long offset () {
		return offset_;
	}

	public long size () {
		return size_;
	}

	public boolean isLocal() {
		return isLocal_;
	}

	/*
	 * Results of the local host lookups are cached.
	 * Downside: if your IPs change dynamically while java is running, you
	 * are out of luck.
	 */
	private static  HashMap<String, Boolean> localHostCache_ = new HashMap<String, Boolean>();

	/**
	 * Populates localHostCache_ under a lock on the cache.
	 * @param host
	 * @return true or false depending on whether the given host resides locally or not
	 */
	private static boolean checkLocal(String host)
	{
		boolean result = false;

		if (Log.isTraceEnabled())
		{
			Log.trace("Checking if " + host + " is local");
		}

		Boolean cached;
		synchronized(localHostCache_)
		{
			// The lookup below runs in a second lock block, so two threads that both miss can each
			// resolve the host; each one puts its own result and the later put wins.
			cached = localHostCache_.get(host);
		}
		if(null != cached)
		{
			result = cached.booleanValue();
		}
		else
		{
			synchronized(localHostCache_)
			{
				try
				{
					InetAddress[] lookups = InetAddress.getAllByName(host);

					for(InetAddress addr : lookups)
					{
						if (Log.isTraceEnabled())
						{
							Log.trace("Checking address=" + addr);
						}

						// Wildcard and loopback addresses count as local at once; any other
						// address is local only when a network interface on this machine is bound
						// to it.
						if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
						{
							result = true;
							break;
						}

						try
						{
							result = (null != NetworkInterface.getByInetAddress(addr));
							if(result)
							{
								break;
							}
						} catch (SocketException e) {
							// A SocketException marks only this address as non-local, and the loop
							// goes on to the next one.
							result = false;
						}
					}
				} catch (UnknownHostException e){
					Log.info("Consuming lookup error on host=" + host);
					// An unresolvable host is cached as non-local, so it is not looked up again.
					result = false;
				}

				localHostCache_.put(host, new Boolean(result));
			}
		}

		if (Log.isDebugEnabled())
		{
			Log.debug("Host " + host + " is local=" + result);
		}

		return result;
	}

	/**
	 * @param objLocation an object of type ObjectLocation
	 * @throws AssertionError if objLocation does not contain any remote file information
	 */
	public SmoreObjectLocation(ObjectLocation objLocation)
	{
		if(!(objLocation.aftpLocationExists()))
		{
			throw new AssertionError("Remote file information is required");
		}

		AftpLocation fileLocation = objLocation.aftpLocation();
		LocalFileLocation localFileLocation = fileLocation.fileLocation();

		filepath_ = localFileLocation.path();
		// offset_ and size_ stay 0 when the location omits them.
		if(localFileLocation.offsetBytesExists())
		{
			offset_ = localFileLocation.offsetBytes();
		}
   if(localFileLocation.sizeBytesExists())
		{
			size_ = localFileLocation.sizeBytes();
		}
		NodeInfo nodeInfo = fileLocation.nodeInfo();
		if(nodeInfo.hostnameExists())
		{
			hostname_ = nodeInfo.hostname();
			try
			{
       // Resolving the hostname takes precedence, and the ip field is used only when resolution
       // throws.
       nodeIp_ = InetAddress.getByName(nodeInfo.hostname()).getHostAddress();
			}
			catch (Exception e)
			{
				Log.warn("Could not get ip address for hostname " + nodeInfo.hostname() + " error " + e.getLocalizedMessage());
     nodeIp_ = nodeInfo.ip();
			}
		}
		else
		{
   nodeIp_ = nodeInfo.ip();
		}
  Log.debug("nodeIp " + nodeIp_);
		nodePort_ = nodeInfo.port();
		isLocal_ = false;

		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		boolean localAllowed = !Boolean.getBoolean("com.eltetix.aster.smore.nolocalfiles");
  if(!localAllowed)
  {
    Log.debug("Local smore files are disallowed by configuration");
  }

		// checkLocal runs first, so the cache is filled even when local files are disallowed.
		if(checkLocal(nodeIp_) && localAllowed)
		{
			if(Log.isDebugEnabled())
			{
				Log.debug("File '" + filepath_ + "' can be serviced locally ip=" + nodeIp_);
			}
			isLocal_ = true;

			// Offset and size are overwritten only where the local location has them; otherwise
			// the remote values, for example offset 4096, stay.
			localFileLocation = objLocation.fileLocation();
			filepath_ = localFileLocation.path();
			if(localFileLocation.offsetBytesExists())
			{
				offset_ = localFileLocation.offsetBytes();
			}
   if(localFileLocation.sizeBytesExists())
			{
				size_ = localFileLocation.sizeBytes();
			}
		}
		else
		{
			if(Log.isDebugEnabled())
			{
				Log.debug("File '" + filepath_ + "' will be serviced remotely by ip=" + nodeIp_ + ":" + nodePort_);
			}
		}
	}

	private String filepath_;
	private String nodeIp_;
	private String hostname_;
	private short nodePort_;
	private long offset_;
	private long size_;
	private boolean isLocal_;


}
