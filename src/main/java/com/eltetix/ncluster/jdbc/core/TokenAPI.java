/*
 * Loads a session token through reflection from a SessionInfo class, decodes it from Base64 and
 * deserializes it into a SessionToken whose fields the getters return. The constructor runs
 * fetchToken, so an instance exists only after the token was read; each failure surfaces as an
 * NClusterException.
 */
package com.eltetix.ncluster.jdbc.core;

import com.eltetix.aster.net.ProtocolMessage;
import com.eltetix.aster.queen.SessionToken;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.codec.binary.Base64;

/**
 * Reads the session token provided by SQLMR and exposes its fields.
 *
 */
public class TokenAPI {

	/**
	 * Set only by fetchToken; the getters read it without a null check.
	 */
	private SessionToken authMsg;
	public String getUsername()
	{
		return authMsg.username();
	}

	public String getToken()
	{
		return authMsg.authToken();
	}

	public String getQueenIp()
	{
		return authMsg.queenIp();
	}

	public String getPort()
	{
		return authMsg.port();
	}
	
	public String getDbName()
	{
		return authMsg.dbName();
	}

	TokenAPI() throws NClusterException
	{
		fetchToken();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void fetchToken() throws NClusterException
	{	 
		try
		{
		     // A missing class becomes an exception telling the caller to use username/password
		     // instead.
		     Class SI = Class.forName("com.eltetix.ncluster.sqlmr.internal.SessionInfo");
		     try
		     {
					Method method = SI.getMethod("getSessionToken");
					// The method is invoked only when its declared return type is exactly String.
					if(method.getGenericReturnType() == String.class)
					{
						method.setAccessible(true);
						String authToken = null;
						// A static call, so the receiver is null and no arguments are passed.
						authToken = (String)method.invoke(null);
						SessionToken xm = null;
						try
						{
							// A null token is rejected before any decoding is attempted.
							if(authToken == null){
								throw new NClusterException("Authtoken not provided by SQLMR");
							}
							xm = new SessionToken();
							
							// Base64 decoding yields the bytes that deSerialize parses; an
							// InvalidInput from parsing is reported as a deserialization error.
							xm.deSerialize(Base64.decodeBase64(authToken));							
						}
						catch (ProtocolMessage.InvalidInput e) {
							e.printStackTrace(System.err);
							throw new NClusterException("Error in deserializing Auth Token");
						}
						// Assigned only after deserialization succeeded, so a failure leaves no
						// partial token.
						authMsg = xm;
						
					}
					else
					{
						throw new NClusterException("Wrong function called during reflection");
					}
		    	}
		     	catch (NoSuchMethodException e) {
		     		e.printStackTrace(System.err);
		     		throw new NClusterException("Method getSessionToken not Found");
		     	}
		        catch (IllegalArgumentException e) {
		          e.printStackTrace(System.err);
		          throw new NClusterException("Argument mismatch in method getSessionToken ");
		        }
		        catch (IllegalAccessException e)
		        {
		          e.printStackTrace(System.err);
		          throw new NClusterException("JAVA access control enabled. Cannot access Auth token");
		        } 
		        catch (InvocationTargetException e)
		        {
		          e.printStackTrace(System.err);
		          throw new NClusterException("Method getSessionToken threw Exception");
		        }
			
		}
		catch (ClassNotFoundException x)
		{		
			x.printStackTrace();
			throw new NClusterException("Auth token not found. Use username/password ");
			
		}  
	}
	
}
