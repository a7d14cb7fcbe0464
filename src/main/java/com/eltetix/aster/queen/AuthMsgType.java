/*
 * Credential kinds, encoded on the wire by their ordinal position.
 */
package com.eltetix.aster.queen;

public enum AuthMsgType{
  CRED_USERINFO, 	 CRED_PASSWD, 	 CRED_GSS, 	 CRED_TOKEN, 	 CRED_NONE, 	}
