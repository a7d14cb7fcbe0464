package com.eltetix.ncluster.jdbc.core;

import com.eltetix.aster.mule.Mule;
import com.eltetix.ncluster.Driver;
import com.eltetix.ncluster.jdbc.dataengine.NativeSqlParser;
import com.eltetix.ncluster.jdbc.dataengine.PSDecoder;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.dsi.core.impl.DSIConnection;
import com.brameto.dsi.core.impl.DSIDriver;
import com.brameto.dsi.core.impl.DSILogger;
import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.dsi.core.utilities.ConnSettingResponseMap;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.dsi.exceptions.BadAuthException;
import com.brameto.dsi.exceptions.IncorrectTypeException;
import com.brameto.dsi.exceptions.NumericOverflowException;
import com.brameto.dsi.utilities.DSIMessageKey;
import com.brameto.support.ILogger;
import com.brameto.support.LogUtilities;
import com.brameto.support.exceptions.ErrorException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class NClusterConnection extends DSIConnection {
    // Attribute Constants
    // Access Mode
    public static final int SQL_MODE_READ_WRITE = 0;
    public static final int SQL_MODE_READ_ONLY = 1;

    private static final String LOG_PREFIX_NAME = "NClusterJDBC_connection_";
    private static int s_connectionID = 0;
    private static int statementID = 0;
    private DSILogger m_log = null;
    private NClusterSettings.ConnectionSettings settings_ = new NClusterSettings.ConnectionSettings();
    // Statements created by this connection that are still alive
    private HashSet<NClusterStatement> statements_ = new HashSet<NClusterStatement>();

    // Whether the connection has been established.
    private boolean isConnected_ = false;

    // Whether attributes have been set that affect the Mule connection.
    private boolean muleConnectionAttrsNeedUpdate_ = false;

    // Constructor
    NClusterConnection(NClusterEnvironment environment) throws ErrorException {
        super(environment);
        LogUtilities.logFunctionEntrance(getConnectionLog(), environment);
        // Create the connection id number uniquely
        s_connectionID++;
        settings_.muleConnectionContext_ = Mule.getConnectionContext();
        settings_.logger_ = (DSILogger) getConnectionLog();
        // Initialize default values
        setDefaultProperties();
    }

    @Override
    public synchronized void close() {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        // Close the connection if it is connected
        if (isConnected_) {
            try {
                this.disconnect();
            } catch (ErrorException e) {
                // close() cannot throw, so log the error and move on.
                LogUtilities.logError(e, getConnectionLog());
            }
        }
    }

    @Override
    public void connect(ConnSettingRequestMap connectionSettings) throws ErrorException, BadAuthException {
        LogUtilities.logFunctionEntrance(getConnectionLog(), connectionSettings);

        String serverName = null;
        String portString = null;

        String dbString = null;
        String userName = null;
        String userPassword = null;

        Mule.ConnectionParameters connParams = new Mule.ConnectionParameters();
        connParams.sslEnabled_ = false;
        connParams.sslEncryptReads_ = false;
        connParams.ssoEnabled_ = false;

        Variant optionalSettingAutoAuth = getOptionalSetting("AUTOAUTHENTICATE", connectionSettings);
        Variant optionalSettingSsoEnabled = getOptionalSetting("ENABLESSO", connectionSettings);

        boolean mustAutoAuth = optionalSettingAutoAuth != null
                && optionalSettingAutoAuth.getString().toLowerCase().equals("true");

        // Look for AUTOAUTHENTICATE property. If found neglect other
        // authentication mechanism.

        if (mustAutoAuth) {
            connParams.tokenAuthEnabled_ = true;
            getConnectionLog().logDebug("ElteTix", "NClusterConnection", "connect",
                    "AUTOAUTHENTICATE FOUND; Using reflection");

            // The credentials and cluster details come from the token API.
            TokenAPI tokenAuthObj = new TokenAPI();
            userName = tokenAuthObj.getUsername();
            userPassword = tokenAuthObj.getToken();

            String dbNameFromNative = tokenAuthObj.getDbName();
            String queenIpFromNative = tokenAuthObj.getQueenIp();
            String portFromNative = tokenAuthObj.getPort();

            // Username/password must not be given together with token authentication.
            Variant optionalSettingUiForTokenAuth = getOptionalSetting("UID", connectionSettings);
            Variant optionalSettingPwdForTokenAuth = getOptionalSetting("PWD", connectionSettings);
            if (optionalSettingUiForTokenAuth != null || optionalSettingPwdForTokenAuth != null) {
                throw new NClusterException(
                        "Auto Authenticate feature cannot beused with mention of " + "username/password in JDBC URL");
            }

            Variant optionalSettingForDbNameFromJdbc = getOptionalSetting("DATABASE", connectionSettings);
            Variant optionalSettingPortForHeadless = getOptionalSetting("PORT", connectionSettings);
            portString = (optionalSettingPortForHeadless == null) ? portFromNative
                    : optionalSettingPortForHeadless.getString();
            Variant requiredSettingServerForHeadless = getRequiredSetting("Server", connectionSettings);
            serverName = requiredSettingServerForHeadless.getString();

            if (optionalSettingForDbNameFromJdbc == null) {
                dbString = dbNameFromNative;
            } else {
                dbString = optionalSettingForDbNameFromJdbc.getString();
            }

            if ((serverName != null) && (!serverName.equals(queenIpFromNative))) {
                throw new NClusterException("Co-ordinator IP provided in JDBC URL does not belong to the same cluster");
            }
            if ((portString != null) && (!(portString.equals(portFromNative)))) {
                throw new NClusterException(
                        "Co-ordinator Port provided in JDBC URL does not belong to the same cluster");
            }
        } else { // normal user, no auto authenticate feature
            // Required connection properties
            dbString = getRequiredSetting("DATABASE", connectionSettings).getString();
            portString = getRequiredSetting("PORT", connectionSettings).getString();
            serverName = getRequiredSetting("Server", connectionSettings).getString();

            // Optional Connection properties
            // When set to true we use kerberos authentication
            if ((optionalSettingSsoEnabled != null && optionalSettingSsoEnabled.getString().equals("true"))) {
                connParams.ssoEnabled_ = true;
                Variant optionalSettingSsoServiceName = getOptionalSetting("SERVICENAME", connectionSettings);
                if (optionalSettingSsoServiceName != null)
                    connParams.ssoServicePrincipalName = optionalSettingSsoServiceName.getString();
                setOptionalSSOParameters(connectionSettings);
            }
            // We need user id and password to connect with user id authentication
            else {
                userName = getRequiredSetting("UID", connectionSettings).getString();
                userPassword = getRequiredSetting("PWD", connectionSettings).getString();
            }
        }

        // Optional Connection properties
        Variant optionalSettingSsl = getOptionalSetting("ENABLESSL", connectionSettings);
        if ((optionalSettingSsl != null && optionalSettingSsl.getString().equals("true"))) {
            connParams.sslEnabled_ = true;
            Variant optionalSettingSslEncryptReads = getOptionalSetting("SSLENCRYPTREADS", connectionSettings);
            if ((optionalSettingSslEncryptReads != null && optionalSettingSslEncryptReads.getString().equals("true")))
                connParams.sslEncryptReads_ = true;

            Variant optionalSettingTrustStorePath = getOptionalSetting("SSLTRUSTSTORE", connectionSettings);
            if (optionalSettingTrustStorePath != null)
                System.setProperty("javax.net.ssl.trustStore", optionalSettingTrustStorePath.getString());

            Variant optionalSettingTrustStorePassword = getOptionalSetting("SSLTRUSTSTOREPASSWORD",
                    connectionSettings);
            if (optionalSettingTrustStorePassword != null)
                System.setProperty("javax.net.ssl.trustStorePassword", optionalSettingTrustStorePassword.getString());

            setOptionalSSLParameters(connectionSettings);
        }

        // Use those values to perform authentication for mule.
        Mule.setConnectionParameters(settings_.muleConnectionContext_, connParams);

        Mule.MuleErrorInfo authErrorInfo = null;
        try {
            authErrorInfo = Mule.authenticate(settings_.muleConnectionContext_, serverName,
                    Integer.parseInt(portString), dbString, userName, userPassword);
        } catch (Exception e) {
            throw new NClusterException(NClusterMessageKey.AD_CONNECT_FAILED.name());
        }
        if (!Mule.isSuccess(authErrorInfo)) {
            throw new MuleException(authErrorInfo);
        }

        if (mustAutoAuth == false) {
            if (settings_.muleConnectionContext_.isSSOEnabled()) {
                userName = settings_.muleConnectionContext_.ssoClientContext().getUserName();
            }
            try {
                setProperty(101, new Variant(0, serverName));
                setProperty(139, new Variant(0, userName));
                setProperty(22, new Variant(0, dbString));
            } catch (Exception e) {
                throw new NClusterException(NClusterMessageKey.CONN_DEFAULT_PROP_ERR.name());
            }
        }

        isConnected_ = true;

        // Attribute values have been checked but not set. Make sure they're set
        // the first chance we get.
        muleConnectionAttrsNeedUpdate();

        // Set connected property values.
        setConnectedPropertyValues(connectionSettings);

        try {
            setMuleConnectionAttrs();
        } catch (Exception e) {
            throw new MuleException(e);
        }
    }

    private void setOptionalSSOParameters(ConnSettingRequestMap connectionSettings) {
        Variant optionalSettingKdc = getOptionalSetting("KDC", connectionSettings);
        if (optionalSettingKdc != null) {
            System.setProperty("java.security.krb5.kdc", optionalSettingKdc.getString());
        }
        Variant optionalSettingRealm = getOptionalSetting("REALM", connectionSettings);
        if (optionalSettingRealm != null) {
            System.setProperty("java.security.krb5.realm", optionalSettingRealm.getString());
        }
        Variant optionalSettingJaasConfPath = getOptionalSetting("JAASLOGINCONF", connectionSettings);
        if (optionalSettingJaasConfPath != null) {
            System.setProperty("java.security.auth.login.config", optionalSettingJaasConfPath.getString());
        }
    }

    private void setOptionalSSLParameters(ConnSettingRequestMap connectionSettings) {
        Variant optionalSettingSslCertificatePath = getOptionalSetting("SSLCERTIFICATEPATH", connectionSettings);
        if (optionalSettingSslCertificatePath != null) {
            System.setProperty("javax.net.ssl.keyStore", optionalSettingSslCertificatePath.getString());
        }
    }

    @Override
    public synchronized IStatement createStatement() throws ErrorException {
        LogUtilities.logFunctionEntrance(getConnectionLog());

        // Mule commands cannot be sent if the Mule connection attributes haven't
        // been set.
        setMuleConnectionAttrs();

        // Create a new statement object and add it to the connection's set of
        // statements.
        NClusterStatement statement = new NClusterStatement(this, settings_);
        statements_.add(statement);

        // Set the statement's fetch size; 32767 marks an unset count and maps to 0
        Variant fetchSize = null;
        if (settings_.muleFetchCount_ != 32767) {
            try {
                fetchSize = new Variant(6, settings_.muleFetchCount_);
            } catch (Exception e) {
                throw new MuleException(e);
            }
        } else {
            try {
                fetchSize = new Variant(6, 0);
            } catch (Exception e) {
                throw new MuleException(e);
            }
        }

        statement.setProperty(NClusterStatement.FETCH_SIZE_PROP_KEY, fetchSize);
        statement.notifyCursorNameChange("Statement" + statementID++);
        return statement;
    }

    @Override
    public synchronized void disconnect() throws ErrorException {
        LogUtilities.logFunctionEntrance(getConnectionLog());

        if (isConnected_) {
            // Disconnect from the server
            LogUtilities.logDebug("ENTER MULE: disconnect", getConnectionLog());
            try {
                Mule.disconnect(settings_.muleConnectionContext_);
            } catch (IOException e) {
                throw new MuleException(e);
            }
            LogUtilities.logDebug("EXIT MULE: disconnect", getConnectionLog());
            isConnected_ = false;
        }
    }

    @Override
    public ILogger getConnectionLog() {
        if (null == m_log) {
            // Initialize the log of that particular connection object instance
            m_log = new DSILogger(LOG_PREFIX_NAME + Integer.toString(s_connectionID));

            // Set the locale
            m_log.setLocale(this.getLocale());
        }

        // Return the log
        return m_log;
    }

    @Override
    public ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap connectionSettings)
            throws BadAuthException, ErrorException {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        // Response Map
        ConnSettingResponseMap response = new ConnSettingResponseMap();

        // Pass in the connection settings

        verifyRequiredSetting("Server", connectionSettings, response);
        verifyRequiredSetting("DATABASE", connectionSettings, response);
        verifyOptionalSetting("PORT", connectionSettings, response);

        Variant optionalSettingSsoEnabled = getOptionalSetting("ENABLESSO", connectionSettings);
        if ((optionalSettingSsoEnabled != null)) {
            verifyOptionalSetting("UID", connectionSettings, response);
            verifyOptionalSetting("PWD", connectionSettings, response);
            verifyOptionalSetting("ENABLESSO", connectionSettings, response);
        }

        verifyOptionalSetting("GSSPATH", connectionSettings, response);
        // SSL optional setting
        verifyOptionalSetting("ENABLESSL", connectionSettings, response);
        // SSL Encrypt Reads optional setting
        verifyOptionalSetting("SSLENCRYPTREADS", connectionSettings, response);
        // SSL AllowSelfSigned optional setting
        verifyOptionalSetting("SSLALLOWSELFSIGNEDPEER", connectionSettings, response);
        // SSL FileType optional setting
        verifyOptionalSetting("SSLFILETYPE", connectionSettings, response);
        // SSL PrivateKeyPath optional setting
        verifyOptionalSetting("SSLPRIVATEKEYPATH", connectionSettings, response);
        // SSL CertificatePath optional setting
        verifyOptionalSetting("SSLCERTIFICATEPATH", connectionSettings, response);
        // SSL TrustedCAdir optional setting
        verifyOptionalSetting("SSLTRUSTEDCADIR", connectionSettings, response);
        // SSL TrustStore optional setting
        verifyOptionalSetting("SSLTRUSTSTORE", connectionSettings, response);
        verifyOptionalSetting("MAXLENCHAR", connectionSettings, response);
        verifyOptionalSetting("MAXLENVARCHAR", connectionSettings, response);
        verifyOptionalSetting("MAXLENLVC", connectionSettings, response);
        verifyOptionalSetting("MAXLENBINARY", connectionSettings, response);
        verifyOptionalSetting("MAXLENVARBINARY", connectionSettings, response);
        verifyOptionalSetting("MAXLENLVB", connectionSettings, response);
        verifyOptionalSetting("SQLSUPPORTEDCONVERSIONS", connectionSettings, response);
        verifyOptionalSetting("NUMERICASDECIMAL", connectionSettings, response);
        verifyOptionalSetting("NUMERICANDDECIMALASDOUBLE", connectionSettings, response);
        verifyOptionalSetting("BYTEAASVARCHAR", connectionSettings, response);
        verifyOptionalSetting("ENABLE_BACKSLASH_ESCAPES", connectionSettings, response);
        verifyOptionalSetting("ENABLE_QUOTED_IDENTIFIERS", connectionSettings, response);
        verifyOptionalSetting("FETCH_COUNT", connectionSettings, response);
        verifyOptionalSetting("autocommit", connectionSettings, response);
        return response;
    }

    /**
     * This method sets the default values for the additional properties.
     *
     * @throws ErrorException
     */
    private void setDefaultProperties() throws ErrorException {
        try {
            setProperty(41, new Variant(0, "Aster Database"));
            setProperty(42, new Variant(0, Driver.getVersion()));
            setProperty(101, new Variant(0, "Aster Database"));
            setProperty(40, new Variant(0, "N"));
            setProperty(46, new Variant(0, "Y"));
            setProperty(94, new Variant(0, "Y"));

            setProperty(63, new Variant(0, "Y"));
            setProperty(97, new Variant(0, "N"));
            setProperty(1, new Variant(0, "N"));
            setProperty(91, new Variant(7, 0L));
            setProperty(6, new Variant(7, 64L));
            setProperty(70, new Variant(7, 32L));

            setProperty(93, new Variant(0, "Y"));
            setProperty(56, new Variant(7, 3L));
            setProperty(58, new Variant(0, "\""));

            setProperty(137, new Variant(7, 8L));

            setProperty(26, new Variant(7, 8L));

            setProperty(45, new Variant(7, 8L));

            setProperty(16, new Variant(7, 0L));

            setProperty(136, new Variant(2, '\u0002'));

            setProperty(57, new Variant(2, '\u0002'));

            setProperty(82, new Variant(6, 0));

            setProperty(92, new Variant(7, 127L));

            setProperty(88, new Variant(7, 1L));

            setProperty(89, new Variant(7, 0L));

            setProperty(66, new Variant(6, 63));

            setProperty(68, new Variant(6, 63));

            setProperty(73, new Variant(6, 1600));

            setProperty(75, new Variant(6, 63));

            setProperty(78, new Variant(6, 63));

            setProperty(83, new Variant(6, 63));

            setProperty(81, new Variant(6, 63));
            setProperty(85, new Variant(6, 63));

            setProperty(79, new Variant(6, 1073741824));

            getParentEnvironment().setProperty(2, new Variant(6, 100));
        } catch (Exception e) {
            throw new NClusterException(NClusterMessageKey.CONN_DEFAULT_PROP_ERR.name());
        }

    }

    // Savepoints are not implemented
    public void createSavepoint(String name) throws ErrorException {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        throw DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    // Savepoints are not implemented
    public void releaseSavepoint(String name) throws ErrorException {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        throw DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    public void beginTransaction() throws ErrorException {
        // Mule commands cannot be sent if the Mule connection attributes haven't
        // been set.
        setMuleConnectionAttrs();

        if (statements_.size() > 0) {
            // We can use any statement to send the BEGIN TRANSACTION command to
            // the server, use the first one in the set.
            statements_.iterator().next().executeBeginTransaction();
        } else {
            NClusterStatement statement = (NClusterStatement) this.createStatement();
            statement.executeBeginTransaction();

            // Creating a NClusterStatement using createStatement() creates a new
            // statement object and adds it to the statements_ set. Remove the
            // statement that created only to send BEGIN TRANSACTION because it
            // isn't used again.
            statements_.remove(statement);
        }
    }

    public synchronized void commit() throws ErrorException {
        // Mule commands cannot be sent if the Mule connection attributes haven't
        // been set.
        setMuleConnectionAttrs();

        // Reset every existing statement before committing.
        for (NClusterStatement statement : statements_) {
            statement.resetForExecute();
        }

        // Create a statement to send the commit to the server.
        NClusterStatement statement = (NClusterStatement) this.createStatement();
        statement.executeCommit();
        statements_.remove(statement);
    }

    public void rollback() throws ErrorException {
        // Mule commands cannot be sent if the Mule connection attributes haven't
        // been set.
        setMuleConnectionAttrs();

        if (statements_.size() > 0) {
            // We can use any statement to send the rollback to the server,
            // use the first one in the set.
            statements_.iterator().next().executeRollback();
        } else {
            // No statement exists yet, so create one to send the rollback.
            ((NClusterStatement) this.createStatement()).executeRollback();
        }
    }

    /**
     * Savepoints are not implemented.
     */
    public void rollback(String name) throws ErrorException {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        throw DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    // Send pending connection attributes to the server, if connected
    public synchronized void setMuleConnectionAttrs() throws ErrorException {
        if (isConnected_) {
            if (muleConnectionAttrsNeedUpdate_) {
                // Get default connection attributes (using Mule)
                getConnectionLog().logDebug("ElteTix", "NClusterConnection", "SetMuleConnectionAttrs",
                        "ENTER MULE: defaultConnectionAttributes");
                Mule.MuleConnectionAttrs muleAttr = Mule.defaultConnectionAttributes();
                getConnectionLog().logDebug("ElteTix", "NClusterConnection", "SetMuleConnectionAttrs",
                        "EXIT MULE: defaultConnectionAttributes");
                // Get the autocommit mode, and set it
                try {
                    muleAttr.autoCommit_ = (((1 == getProperty(19).getLong()) ? true : false));
                } catch (Exception e) {
                    throw new NClusterException(DSIMessageKey.DATA_TYPE_MISMATCH.name());
                }
                // Set the default catalog
                muleAttr.currentCatalog_ = getProperty(22).getString();

                // Set the transaction isolation level
                int coreIsolationLevel;
                try {
                    coreIsolationLevel = getProperty(26).getInt();
                } catch (Exception e) {
                    throw new NClusterException(DSIMessageKey.DATA_TYPE_MISMATCH.name());
                }
                switch (coreIsolationLevel) {
                    case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED:
                        muleAttr.transactionIsolation_ = com.eltetix.aster.mule.Mule.ConnectionTrxIsolation.READ_UNCOMMITTED;
                        break;
                    case java.sql.Connection.TRANSACTION_READ_COMMITTED:
                        muleAttr.transactionIsolation_ = com.eltetix.aster.mule.Mule.ConnectionTrxIsolation.READ_COMMITTED;
                        break;
                    case java.sql.Connection.TRANSACTION_REPEATABLE_READ:
                        muleAttr.transactionIsolation_ = com.eltetix.aster.mule.Mule.ConnectionTrxIsolation.REPEATABLE_READ;
                        break;
                    case java.sql.Connection.TRANSACTION_SERIALIZABLE:
                        muleAttr.transactionIsolation_ = com.eltetix.aster.mule.Mule.ConnectionTrxIsolation.SERIALIZABLE;
                        break;
                }

                // Set the access mode
                int coreAccessMode;
                try {
                    coreAccessMode = getProperty(16).getInt();
                } catch (Exception e) {
                    throw new NClusterException(DSIMessageKey.DATA_TYPE_MISMATCH.name());
                }
                switch (coreAccessMode) {
                    case SQL_MODE_READ_WRITE:
                        muleAttr.accessMode_ = com.eltetix.aster.mule.Mule.ConnectionAccessMode.READ_WRITE;
                        break;
                    case SQL_MODE_READ_ONLY:
                        muleAttr.accessMode_ = com.eltetix.aster.mule.Mule.ConnectionAccessMode.READ_ONLY;
                        break;
                }

                // Set the connection attributes (done using Mule)
                getConnectionLog().logDebug("ElteTix", "NClusterConnection", "SetMuleConnectionAttrs",
                        "ENTER MULE: setConnectionAttributes");
                try {
                    Mule.setConnectionAttributes(settings_.muleConnectionContext_, muleAttr);
                } catch (Exception e) {
                    throw new MuleException(e);
                }
                getConnectionLog().logDebug("ElteTix", "NClusterConnection", "SetMuleConnectionAttrs",
                        "EXIT MULE: setConnectionAttributes");

                muleConnectionAttrsNeedUpdate_ = false;
            }
        }
    }

    @Override
    public void setProperty(int propertyID, Variant value) {
        // Properties that affect the Mule connection mark it for update. If
        // applying the new value fails, the previous value is restored (except
        // for autocommit).
        Variant oldValue = null;
        boolean autoCommitChanged = false;
        if (propertyID == 19) {
            muleConnectionAttrsNeedUpdate();
            autoCommitChanged = true;
        } else if ((propertyID == 26) || (propertyID == 22)
                || (propertyID == 16)) {
            muleConnectionAttrsNeedUpdate();
            try {
                oldValue = getProperty(propertyID);
            } catch (Exception e) {
                return;
            }
        }

        try {
            super.setProperty(propertyID, value);
            setMuleConnectionAttrs();
        } catch (Exception e) {
            if (!autoCommitChanged) {
                if (oldValue != null)
                    try {
                        super.setProperty(propertyID, oldValue);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
            }
        }
    }

    /**
     * SetConnectedPropertyValues is called after a successful connection is established. All of the instance attributes
     * are set at this point as well as connection attributes from network.
     */
    public void setConnectedPropertyValues(ConnSettingRequestMap connectionSettings) throws ErrorException {
        // Warning listener is set earlier than all of these default values
        // because Warning listeners need to be wired into all statement settings
        // classes created for each statement. Each statement settings class
        // needs to get the warning listener via its connection settings. If the
        // warning listener is set later, statement will need to be updated
        // manually.
        settings_.warningListener_ = this.getWarningListener();

        boolean quotedIdSupported = false;
        String tempString = null;

        try {
            Variant settingMaxLenChar = getOptionalSetting("MAXLENCHAR", connectionSettings);
            if (settingMaxLenChar != null)
                settings_.maxLengthChar_ = settingMaxLenChar.getInt();

            Variant settingMaxLenVarChar = getOptionalSetting("MAXLENVARCHAR", connectionSettings);
            if (settingMaxLenVarChar != null)
                settings_.maxLengthVarChar_ = settingMaxLenVarChar.getInt();

            Variant settingMaxLenLongVarChar = getOptionalSetting("MAXLENLVC", connectionSettings);
            if (settingMaxLenLongVarChar != null)
                settings_.maxLengthLongVarChar_ = settingMaxLenLongVarChar.getInt();

            Variant settingMaxLenBinary = getOptionalSetting("MAXLENBINARY", connectionSettings);
            if (settingMaxLenBinary != null)
                settings_.maxLengthBinary_ = settingMaxLenBinary.getInt();

            Variant settingMaxLenVarBinary = getOptionalSetting("MAXLENVARBINARY", connectionSettings);
            if (settingMaxLenVarBinary != null)
                settings_.maxLengthVarBinary_ = settingMaxLenVarBinary.getInt();

            Variant settingMaxLenLongVarBinary = getOptionalSetting("MAXLENLVB", connectionSettings);
            if (settingMaxLenLongVarBinary != null)
                settings_.maxLengthLongVarBinary_ = settingMaxLenLongVarBinary.getInt();

            Variant fetchCount = getOptionalSetting("FETCH_COUNT", connectionSettings);
            if (fetchCount != null) {
                int fetch = fetchCount.getInt();
                if (fetch <= 0) {
                    // non-positive counts are stored as the "unset" value
                    fetch = 32767;
                }
                settings_.muleFetchCount_ = fetch;
            }

            Variant settingBackSlashSupport = getOptionalSetting("ENABLE_BACKSLASH_ESCAPES", connectionSettings);
            if (settingBackSlashSupport != null) {
                String backSlashSupport = settingBackSlashSupport.getString().toLowerCase();
                // Values other than on/off are ignored and the server default applies
                if (backSlashSupport.equals("on") || backSlashSupport.equals("off"))
                    settings_.setAttributesMap_.put("ENABLE_BACKSLASH_ESCAPES", backSlashSupport);
            }

            Variant settingQuoteIdSupported = getOptionalSetting("ENABLE_QUOTED_IDENTIFIERS", connectionSettings);
            if (settingQuoteIdSupported != null) {
                String quoIdSupp = settingQuoteIdSupported.getString().toLowerCase();
                if (quoIdSupp.equals("on") || quoIdSupp.equals("off")) {
                    settings_.setAttributesMap_.put("ENABLE_QUOTED_IDENTIFIERS", quoIdSupp);
                    quotedIdSupported = true;
                }
            }

            Variant settingSupportedConversions = getOptionalSetting("SQLSUPPORTEDCONVERSIONS", connectionSettings);
            if (settingSupportedConversions != null) {
                int iscSupportedConversions = settingSupportedConversions.getInt();
                if ((iscSupportedConversions >= 0)
                        && (iscSupportedConversions < 5))
                    settings_.supportedConversions_ = NClusterSettings.SQLSupportedConversions.values()[iscSupportedConversions];
            }

            Variant settingNumericAsDecimal = getOptionalSetting("NUMERICASDECIMAL", connectionSettings);
            if (settingNumericAsDecimal != null) {
                if (settingNumericAsDecimal.getInt() == 1)
                    settings_.numericAsDecimal_ = true;
                else
                    settings_.numericAsDecimal_ = false;
            }
            Variant settingNumericAndDecimalAsDouble = getOptionalSetting("NUMERICANDDECIMALASDOUBLE", connectionSettings);
            if (settingNumericAndDecimalAsDouble != null) {
                if (settingNumericAndDecimalAsDouble.getInt() == 1)
                    if (settings_.numericAsDecimal_)
                        throw new NClusterException(NClusterMessageKey.AD_NUMBER_ICDOUBLE_ERROR.name());
                    else
                        settings_.numericAsDouble_ = true;
                else
                    settings_.numericAsDouble_ = false;
            }
            Variant settingByteaAsVarchar = getOptionalSetting("BYTEAASVARCHAR", connectionSettings);
            if (settingByteaAsVarchar != null) {
                if (settingByteaAsVarchar.getInt() == 1)
                    settings_.byteaAsVarchar_ = true;
                else
                    settings_.byteaAsVarchar_ = false;
            }
            Variant settingAutocommit = getOptionalSetting("autocommit", connectionSettings);
            if (settingAutocommit != null) {
                String autoCommitValueStr = settingAutocommit.getString().toLowerCase();
                if (autoCommitValueStr.equalsIgnoreCase("true"))
                    setProperty(19, new Variant(7, 1L));
                else
                    setProperty(19, new Variant(7, 0L));
            }
            Variant fetchSize = getOptionalSetting("fetchsize", connectionSettings);
            if (fetchSize != null) {
                int fetchSizeInt = fetchSize.getInt();
                if (fetchSizeInt <= 0) {
                    // non-positive sizes are stored as the "unset" value
                    fetchSizeInt = 32767;
                }
                settings_.muleFetchCount_ = fetchSizeInt;
            }
        } // try block for above statements
        catch (NumericOverflowException nfe) {
            getConnectionLog().logError("ElteTix", "NClusterConnection", "SetConnectedPropertyValues",
                    nfe.getMessage());
        } catch (IncorrectTypeException ite) {
            getConnectionLog().logError("ElteTix", "NClusterConnection", "SetConnectedPropertyValues",
                    ite.getMessage());
        }

        try {
            tempString  = null;
            Variant global_string_value = getRequiredSetting("Server", connectionSettings);
            tempString = new String(global_string_value.getString());
            setProperty(101, new Variant(0, tempString));

            tempString = null;
            global_string_value = getRequiredSetting("DATABASE", connectionSettings);
            tempString = new String(global_string_value.getString());
            // super.setProperty stores the catalog without marking the Mule
            // connection attributes for update.
            super.setProperty(22, new Variant(0, tempString));

            tempString = null;
            global_string_value = getOptionalSetting("UID", connectionSettings);
            if ((global_string_value != null)) {
                tempString = new String(global_string_value.getString());
                setProperty(139, new Variant(0, tempString));
                tempString = null;
            }

            getConnectionLog().logDebug("ElteTix", "NClusterConnection", "SetConnectedPropertyValues",
                    "ENTER MULE: getSystemInfo");
            Mule.MuleSystemInfo systemInfo = null;
            try {
                systemInfo = Mule.getSystemInfo(settings_.muleConnectionContext_);
            } catch (Exception e) {
                throw new MuleException(e);
            }
            getConnectionLog().logDebug("ElteTix", "NClusterConnection", "SetConnectedPropertyValues",
                    "EXIT MULE: getSystemInfo");
            if (!Mule.isSuccess(systemInfo.errInfo_)) {
                throw new MuleException(systemInfo.errInfo_);
            }
            tempString = new String(systemInfo.databaseName_);
            setProperty(41, new Variant(0, tempString));

            tempString = null;
            tempString = new String(systemInfo.databaseVersion_);
            setProperty(42, new Variant(0, tempString));

            tempString = null;
            if (quotedIdSupported) {
                tempString = new String("");
                setProperty(58, new Variant(0, tempString));
                tempString = null;
            }
        } // try block over
        catch (NumericOverflowException nfe) {
            getConnectionLog().logError("ElteTix", "NClusterConnection", "SetConnectedPropertyValues",
                    nfe.getMessage());
        } catch (IncorrectTypeException ite) {
            getConnectionLog().logError("ElteTix", "NClusterConnection", "SetConnectedPropertyValues",
                    ite.getMessage());
        }

        // Create a settings struct for this connection.
        NClusterSettings.StatementSettings settings = new NClusterSettings.StatementSettings();
        settings.connectionSettings_ = settings_;

        // Get the type mappings for the connection.
        getConnectionLog().logDebug("ElteTix", "NClusterConnection", "SetConnectedPropertyValues",
                "ENTER MULE: getStatementContext");
        settings.muleStatementContext_ = Mule.getStatementContext(settings_.muleConnectionContext_);
        getConnectionLog().logDebug("ElteTix", "NClusterConnection", "SetConnectedPropertyValues",
                "EXIT MULE: getStatementContext");
        PSDecoder.getTypeMappings(settings);
        getConnectionLog().logDebug("ElteTix", "NClusterConnection", "SetConnectedPropertyValues",
                "ENTER MULE: deleteStatementContext");
        try {
            Mule.deleteStatementContext(settings.muleStatementContext_);
        } catch (Exception e) {
            throw new MuleException(e);
        }
        getConnectionLog().logDebug("ElteTix", "NClusterConnection", "SetConnectedPropertyValues",
                "EXIT MULE: deleteStatementContext");
        // SET SESSION QUERIES
        setConnectionAttributes();

        // Set supported conversions property
        setSupportedConversions();
    }

    /**
     * This method sets the connection attributes passed by the application.
     * @throws ErrorException
     * @throws MuleException
     */
    private void setConnectionAttributes() throws ErrorException {
        // create statement context
        NClusterSettings.StatementSettings settings = new NClusterSettings.StatementSettings();
        settings.connectionSettings_ = settings_;
        getConnectionLog().logDebug("ElteTix", "NClusterConnection", "setConnectionAttributes",
                "ENTER MULE: getStatementContext");
        settings.muleStatementContext_ = Mule.getStatementContext(settings_.muleConnectionContext_);
        getConnectionLog().logDebug("ElteTix", "NClusterConnection", "setConnectionAttributes",
                "EXIT MULE: getStatementContext");
        Map.Entry<String, String> entry;
        Iterator<Map.Entry<String, String>> propIter = settings_.setAttributesMap_.entrySet().iterator();
        while (propIter.hasNext()) {
            entry = propIter.next();
            String queryString = "SET SESSION " + entry.getKey() + "='" + entry.getValue() + "';";
            Mule.MuleErrorInfo errInfo = null;
            try {
                errInfo = Mule.executeDirect(settings.muleStatementContext_, queryString);
            } catch (Exception e) {
                throw new MuleException(e);
            }
            if (!Mule.isSuccess(errInfo)) {
                getConnectionLog().logError("ElteTix", "NClusterConnection", "setConnectionAttributes",
                        "EXIT MULE: executeDirect. Error executing query: " + queryString + ". Error: "
                                + errInfo.errorMsg_);
                getConnectionLog().logDebug("ElteTix", "NClusterConnection", "setConnectionAttributes",
                        "ENTER MULE: deleteStatementContext");
                try {
                    Mule.deleteStatementContext(settings.muleStatementContext_);
                } catch (Exception e) {
                    throw new MuleException(e);
                }
                getConnectionLog().logDebug("ElteTix", "NClusterConnection", "SetConnectionAttributes",
                        "EXIT MULE: deleteStatementContext");

                throw new MuleException(errInfo);
            } else {
                getConnectionLog().logDebug("ElteTix", "NClusterConnection", "setConnectionAttributes",
                        "ENTER MULE: fetch");
                Mule.MuleFetchRet ret = null;
                try {
                    ret = Mule.fetch(settings.muleStatementContext_, settings.connectionSettings_.muleFetchCount_);
                } catch (Exception e) {
                    throw new MuleException(e);
                }
                getConnectionLog().logDebug("ElteTix", "NClusterConnection", "setConnectionAttributes",
                        "EXIT MULE: fetch");
                if (!Mule.isSuccess(ret.errInfo_)) {
                    getConnectionLog().logDebug("ElteTix", "NClusterConnection", "SetConnectionAttributes",
                            "ENTER MULE: deleteStatementContext");
                    try {
                        Mule.deleteStatementContext(settings.muleStatementContext_);
                    } catch (Exception e) {
                        throw new MuleException(e);
                    }
                    getConnectionLog().logDebug("ElteTix", "NClusterConnection", "SetConnectionAttributes",
                            "EXIT MULE: deleteStatementContext");

                    throw new MuleException(ret.errInfo_);
                }
            }
        }
        getConnectionLog().logDebug("ElteTix", "NClusterConnection", "setConnectionAttributes",
                "ENTER MULE: deleteStatementContext");
        try {
            Mule.deleteStatementContext(settings.muleStatementContext_);
        } catch (Exception e) {
            throw new MuleException(e);
        }
        getConnectionLog().logDebug("ElteTix", "NClusterConnection", "setConnectionAttributes",
                "EXIT MULE: deleteStatementContext");
    }

    /**
     * Set SQL supported conversions setting property.
     *
     * @throws ErrorException
     */
    private void setSupportedConversions() throws ErrorException {
        try {
            // SQL_SSV_ALL_ON and SQL_SSV_ALL_OFF
            if ((settings_.supportedConversions_ == NClusterSettings.SQLSupportedConversions.AllOn)
                    || (settings_.supportedConversions_ == NClusterSettings.SQLSupportedConversions.AllOff)) {
                int conversionFlag = 0;
                if (settings_.supportedConversions_ == NClusterSettings.SQLSupportedConversions.AllOn)
                    conversionFlag = Integer.MAX_VALUE >> 6; // all conversion bits, 0x01FFFFFF
                setProperty(109, new Variant(6, conversionFlag));
                setProperty(127, new Variant(6, conversionFlag));
                setProperty(119, new Variant(6, conversionFlag));
                setProperty(128, new Variant(6, conversionFlag));
                setProperty(130, new Variant(6, conversionFlag));
                setProperty(129, new Variant(6, conversionFlag));
                setProperty(108, new Variant(6, conversionFlag));
                setProperty(107, new Variant(6, conversionFlag));
                setProperty(126, new Variant(6, conversionFlag));
                setProperty(118, new Variant(6, conversionFlag));
                setProperty(120, new Variant(6, conversionFlag));
                setProperty(112, new Variant(6, conversionFlag));
                setProperty(125, new Variant(6, conversionFlag));
                setProperty(122, new Variant(6, conversionFlag));
                setProperty(115, new Variant(6, conversionFlag));
                setProperty(106, new Variant(6, conversionFlag));
                setProperty(121, new Variant(6, conversionFlag));
                setProperty(114, new Variant(6, conversionFlag));
                setProperty(113, new Variant(6, conversionFlag));
                setProperty(111, new Variant(6, conversionFlag));
                setProperty(123, new Variant(6, conversionFlag));
                setProperty(124, new Variant(6, conversionFlag));
                setProperty(116, new Variant(6, conversionFlag));
                setProperty(117, new Variant(6, conversionFlag));
                setProperty(110, new Variant(6, conversionFlag));
            } // SQL_SSV_NCLUSTER_CONVERSIONS
            else if (settings_.supportedConversions_ == NClusterSettings.SQLSupportedConversions.NClusterConversions) {
                // NUMERIC (0x2) or DECIMAL (0x4) conversion bit
                long additionalFlag = 2L;
                if (settings_.numericAsDecimal_)
                    additionalFlag = 4L;
                Integer charFlag = (int) (0x5bd9L | additionalFlag);
                setProperty(109, new Variant(6, charFlag));
                setProperty(127, new Variant(6, 0x3dbd9L | additionalFlag));
                setProperty(119, new Variant(6, 0x3dbd9L | additionalFlag));
                setProperty(128, new Variant(6, 0));
                setProperty(130, new Variant(6, 0));
                setProperty(129, new Variant(6, 0));
                setProperty(108, new Variant(6, 21256L));
                setProperty(107, new Variant(6, 0));
                setProperty(126, new Variant(6, 2817L));
                setProperty(118, new Variant(6, 0));
                // The two values are swapped when NUMERIC is reported as DECIMAL
                int primaryFlag = (int) (0x43d9L | additionalFlag);
                int secondaryFlag = 0;
                if (settings_.numericAsDecimal_) {
                    int swap = primaryFlag;
                    primaryFlag = secondaryFlag;
                    secondaryFlag = swap;
                }
                setProperty(120, new Variant(6, primaryFlag));
                setProperty(112, new Variant(6, secondaryFlag));
                setProperty(125, new Variant(6, 0));
                setProperty(122, new Variant(6, 0x43d9L | additionalFlag));
                setProperty(115, new Variant(6, 0x53d9L | additionalFlag));
                setProperty(106, new Variant(6, 0x53d9L | additionalFlag));
                setProperty(121, new Variant(6, 0x43d9L | additionalFlag));
                setProperty(114, new Variant(6, 0));
                setProperty(113, new Variant(6, 0x43d9L | additionalFlag));
                setProperty(111, new Variant(6, 164609L));
                setProperty(123, new Variant(6, 66305L));
                setProperty(124, new Variant(6, 230145L));
                setProperty(116, new Variant(6, 0));
                setProperty(117, new Variant(6, 0));
                setProperty(110, new Variant(6, 0));
            } // SQL_SSV_SUPPORTED_TYPES_ONLY
            else if (settings_.supportedConversions_ == NClusterSettings.SQLSupportedConversions.SupportedTypesOnly) {
                Iterator<NClusterSettings.TypeInfo> entries = settings_.typeMap_.values().iterator();
                NClusterSettings.TypeInfo entry;
                int supportedTypeFlag = 0;
                while (entries.hasNext()) {
                    entry = entries.next();
                    switch (entry.sqlType_) {
                        case java.sql.Types.CHAR:
                            supportedTypeFlag |= 0x1;
                            break;
                        case java.sql.Types.NUMERIC:
                            supportedTypeFlag |= 0x2;
                            break;
                        case java.sql.Types.DECIMAL:
                            supportedTypeFlag |= 0x4;
                            break;
                        case java.sql.Types.INTEGER:
                            supportedTypeFlag |= 0x8;
                            break;
                        case java.sql.Types.SMALLINT:
                            supportedTypeFlag |= 0x10;
                            break;
                        case java.sql.Types.FLOAT:
                            supportedTypeFlag |= 0x20;
                            break;
                        case java.sql.Types.REAL:
                            supportedTypeFlag |= 0x40;
                            break;
                        case java.sql.Types.DOUBLE:
                            supportedTypeFlag |= 0x80;
                            break;
                        case java.sql.Types.VARCHAR:
                            supportedTypeFlag |= 0x100;
                            break;
                        case java.sql.Types.LONGVARCHAR:
                            supportedTypeFlag |= 0x200;
                            break;
                        case java.sql.Types.BINARY:
                            supportedTypeFlag |= 0x400;
                            break;
                        case java.sql.Types.VARBINARY:
                            supportedTypeFlag |= 0x800;
                            break;
                        case java.sql.Types.BIT:
                            supportedTypeFlag |= 0x1000;
                            break;
                        case java.sql.Types.TINYINT:
                            supportedTypeFlag |= 0x2000;
                            break;
                        case java.sql.Types.BIGINT:
                            supportedTypeFlag |= 0x4000;
                            break;
                        case java.sql.Types.DATE:
                            supportedTypeFlag |= 0x8000;
                            break;
                        case java.sql.Types.TIME:
                            supportedTypeFlag |= 0x10000;
                            break;
                        case java.sql.Types.TIMESTAMP:
                            supportedTypeFlag |= 0x20000;
                            break;
                        case java.sql.Types.LONGVARBINARY:
                            supportedTypeFlag |= 0x40000;
                            break;
                        default:
                            break;
                    }

                }

                maskDSIConversionAttribute(109, supportedTypeFlag);
                maskDSIConversionAttribute(127, supportedTypeFlag);
                maskDSIConversionAttribute(119, supportedTypeFlag);
                maskDSIConversionAttribute(128, supportedTypeFlag);
                maskDSIConversionAttribute(130, supportedTypeFlag);
                maskDSIConversionAttribute(129, supportedTypeFlag);
                maskDSIConversionAttribute(108, supportedTypeFlag);
                maskDSIConversionAttribute(107, supportedTypeFlag);
                maskDSIConversionAttribute(126, supportedTypeFlag);
                maskDSIConversionAttribute(118, supportedTypeFlag);
                maskDSIConversionAttribute(120, supportedTypeFlag);
                maskDSIConversionAttribute(112, supportedTypeFlag);
                maskDSIConversionAttribute(125, supportedTypeFlag);
                maskDSIConversionAttribute(122, supportedTypeFlag);
                maskDSIConversionAttribute(115, supportedTypeFlag);
                maskDSIConversionAttribute(106, supportedTypeFlag);
                maskDSIConversionAttribute(121, supportedTypeFlag);
                maskDSIConversionAttribute(114, supportedTypeFlag);
                maskDSIConversionAttribute(113, supportedTypeFlag);
                maskDSIConversionAttribute(111, supportedTypeFlag);
                maskDSIConversionAttribute(123, supportedTypeFlag);
                maskDSIConversionAttribute(124, supportedTypeFlag);
                maskDSIConversionAttribute(116, supportedTypeFlag);
                maskDSIConversionAttribute(117, supportedTypeFlag);
                maskDSIConversionAttribute(110, supportedTypeFlag);

            }
        } catch (Exception e) {
            throw new NClusterException(NClusterMessageKey.CONN_DEFAULT_PROP_ERR.name());
        }

    }

    /**
     * Sets conversion attribute as per connection settings.
     *
     * @param attributeID
     * @param setting
     * @throws Exception
     */
    private void maskDSIConversionAttribute(int attributeID, int setting) throws Exception {
        setProperty(attributeID,
                new Variant(6, (getProperty(attributeID).getInt() & setting)));
    }

    /**
     * Called whenever when an attribute value has been set and it affects Mule connection attributes. This sets a flag
     * to let us know that the Mule connection attributes should be renegotiated, but we do not make the changes
     * immediately.
     */
    public synchronized void muleConnectionAttrsNeedUpdate() {
        muleConnectionAttrsNeedUpdate_ = true;
    }

    /**
     * Called by statement objects when they are destroyed to remove them from the connection's internal data
     * structure. The HashSet will keep a statement if this is not called because we never release references to any
     * statement.
     *
     * @param statement
     *            - the statement object being destroyed
     */
    public synchronized void statementDeleted(NClusterStatement statement) {
        // Remove the statement from the set of statements stored in this
        // connection.
        statements_.remove(statement);
    }

    @Override
    public String toNativeSQL(String sql) {
        StringBuffer outBuffer = new StringBuffer(sql.length());
        try {
            NativeSqlParser.parseSql(sql, 0, outBuffer, false, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return outBuffer.toString();
    }

}
