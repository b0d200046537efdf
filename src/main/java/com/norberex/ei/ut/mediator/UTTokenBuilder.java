/*
 * Resolves a username and password for each message and writes them into the Axis2 client options.
 * The values come first from two Synapse message properties whose names are configured. When the
 * username property name is BASIC_AUTH, the Basic Authorization transport header is parsed
 * instead, and its password part is used when the password property name is BASIC_AUTH as well.
 * Blank values fall back to the Axis2 context's "username" and "password" properties, and a
 * still-blank password is read through a JNDI data source. init must run before mediate so the
 * data source and the default query are in place.
 */
package com.norberex.ei.ut.mediator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.ManagedLifecycle;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class UTTokenBuilder extends AbstractMediator implements ManagedLifecycle {
	
	/**
	 * JNDI name looked up in init; when blank, dataSource stays null and the database fallback
	 * returns null.
	 */
	private String dataSourceName;
	/**
	 * Must take exactly one parameter, the username; the password is read from the first column of
	 * the first row. init replaces a blank value with FIND_PASSWORD_SQL.
	 */
	private String passwordSQLQuery;
	/**
	 * Name of the message property holding the username; the literal BASIC_AUTH switches to
	 * parsing the Authorization header.
	 */
	private String userNameProperty;
	/**
	 * Name of the message property holding the password; BASIC_AUTH takes the password decoded
	 * from the header.
	 */
	private String passwordProperty;
	/**
	 * Set only by a successful lookup in init.
	 */
	private DataSource dataSource;
	
	private static final String FIND_PASSWORD_SQL =
    "SELECT UM_USER_PASSWORD FROM UM_USER WHERE UM_USER_NAME=?";
	
    private static final Log log = LogFactory.getLog(UTTokenBuilder.class);

    public boolean mediate(MessageContext messageContext) {

        if (log.isDebugEnabled()) {
        	log.debug("UT Token Builder mediator is invoked");
        }
        
        try {
            org.apache.axis2.context.MessageContext axis2MessageContext = ((Axis2MessageContext) messageContext).
                    getAxis2MessageContext();
            
            // The casts to String mean a property of another type raises ClassCastException, which
            // the generic catch wraps.
            String username = (String) messageContext.getProperty(this.userNameProperty);
            String password = (String) messageContext.getProperty(this.passwordProperty);
    		// Stays empty unless the header is parsed. With BASIC_AUTH as the password name only,
    		// password becomes empty and falls through to the later fallbacks.
    		String basicAuthPassword = "";
            
            if ("BASIC_AUTH".equals(this.userNameProperty)) {
        		Object headers = axis2MessageContext.
        				getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
        		if (null != headers && headers instanceof Map) {
        			Map headersMap = (Map) headers;
        			String basicAuth = (String) headersMap.get("Authorization"); 
        			// A well-formed value is "Basic <token>", which splits into exactly two parts;
        			// any other count, or a scheme other than basic in any case, leaves the header
        			// ignored.
        			String[] values = basicAuth != null ? basicAuth.split(" ") : new String[0];
        			if (values.length == 2 && values[0].equalsIgnoreCase("basic")) {
    					basicAuth = new String(Base64.decodeBase64(values[1].getBytes()));
    					// Limit 2 keeps colons inside the password, so "alice:a:b" gives user
    					// "alice" and password "a:b"; a decoded value without a colon changes
    					// nothing.
    					values = basicAuth.split(":", 2);
    					if (values.length == 2) {
    						username = values[0];
    						basicAuthPassword = values[1];
    					}
        			}
        		}
        	}
            if ("BASIC_AUTH".equals(this.passwordProperty)) {
        		password = basicAuthPassword;
        	}
            // Blank means null or whitespace only; the trimmed form is only tested and the
            // original value is kept.
            if (null == username || username.trim().length() == 0) {
            	username = (String) axis2MessageContext.getProperty("username");
            }
            if (null == password || password.trim().length() == 0) {
            	password = (String) axis2MessageContext.getProperty("password");
            }
            
            if (null == username || username.trim().length() == 0) {
            	throw new SynapseException("Username can not be null");
            }
            // Runs only after the username is validated because it is the query parameter. A null
            // result means no data source, no matching row, or a logged SQLException.
            if (null == password || password.trim().length() == 0) {
    			// fall back to the password stored in the database
    			password = retrievePassword(username);
    		}
            if (null == password || password.trim().length() == 0) {
            	throw new SynapseException("Password can not be null");
            }
            
            // Later stages in the flow read the credentials from these options.
            axis2MessageContext.getOptions().setUserName(username);
            axis2MessageContext.getOptions().setPassword(password);
            
            if (log.isDebugEnabled()) {
            	log.debug("UT Token Builder mediator is finished");
            }
        } catch (SynapseException e) {
        	log.error(e);
            throw e;
        } catch (Exception e) {
        	log.error("Error while building UT Token", e);
            throw new SynapseException("Error while building UT Token", e);
        }

        // Returning true lets the sequence continue once credentials are set.
        return true;
    }

	public void init(SynapseEnvironment synapseEnvironment) {
		
		// A failed lookup is only logged, so the mediator still runs without the database
		// fallback.
		if(this.dataSourceName != null && this.dataSourceName.trim().length() > 0){
			try {
				this.dataSource = InitialContext.doLookup(this.dataSourceName);
			} catch (NamingException e) {
				log.error(e);
			}
		}
		// A configured query is kept only if it is non-blank.
		if(null == this.passwordSQLQuery || this.passwordSQLQuery.trim().length() == 0){
			this.passwordSQLQuery = FIND_PASSWORD_SQL;
		}
	}

	/**
	 * Nothing to release, because retrievePassword opens and closes its own connection on each
	 * call.
	 */
	public void destroy() {
	}
	
	/**
	 * Opens a fresh connection per call, binds the username, and returns the first column of the
	 * first row, or null.
	 */
	private String retrievePassword(String username) {
		
		if(null == this.dataSource){
			return null;
		}
		
		Connection dbConnection = null;
		ResultSet resultSet = null;
		PreparedStatement prepStatement = null;
		String password = null;
		
		try {
			dbConnection = this.dataSource.getConnection();
			// The single read runs with auto-commit off at read-committed isolation.
			dbConnection.setAutoCommit(false);
			dbConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

			prepStatement = dbConnection.prepareStatement(this.passwordSQLQuery);
			prepStatement.setString(1, username);

			resultSet = prepStatement.executeQuery();
			// Only the first row is read; further rows for a duplicated username are ignored.
			if (resultSet.next()) {
				password = resultSet.getString(1);
			}
		} catch (SQLException e) {
			log.error(e);
		} finally {
			// Closes in reverse order of opening, each in its own try, so one failed close does
			// not skip the rest.
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}

			if (prepStatement != null) {
				try {
					prepStatement.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}

			if (dbConnection != null) {
				try {
					dbConnection.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
		}
		
		return password;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getUserNameProperty() {
		return userNameProperty;
	}

	public void setUserNameProperty(String userNameProperty) {
		this.userNameProperty = userNameProperty;
	}

	public String getPasswordProperty() {
		return passwordProperty;
	}

	public void setPasswordProperty(String passwordProperty) {
		this.passwordProperty = passwordProperty;
	}

	public String getPasswordSQLQuery() {
		return passwordSQLQuery;
	}

	/**
	 * A blank value set before init is replaced by the default query when init runs.
	 */
	public void setPasswordSQLQuery(String passwordSQLQuery) {
		this.passwordSQLQuery = passwordSQLQuery;
	}
}
