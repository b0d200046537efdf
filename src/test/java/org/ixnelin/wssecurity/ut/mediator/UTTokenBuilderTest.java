/*
 * Tests a Synapse class mediator that sets a username and password on the Axis2 client options,
 * running every test once for each class name. A one-time setup binds an in-memory H2 data source
 * under a JNDI name. Each test then builds a fresh message context, puts credentials in headers or
 * properties, and calls mediate with property elements for the mediator. Results are read back
 * from the Axis2 options, or, for refusals, from the cause of the thrown SynapseException.
 */
package org.ixnelin.wssecurity.ut.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.commons.codec.binary.Base64;
import org.apache.synapse.SynapseException;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.config.xml.MediatorFactoryFinder;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.apache.synapse.mediators.ext.ClassMediator;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Runs both copies of the mediator as Synapse does: built from a class element, initialised, then mediating.
 */
@RunWith(Parameterized.class)
public class UTTokenBuilderTest {

    /**
     * Points the mediator at the Synapse message properties "user" and "pass"; several tests
     * append further property elements to this string.
     */
    private static final String NAMED_PROPERTIES = property("userNameProperty", "user") + property("passwordProperty", "pass");

    /**
     * Each name becomes one run of every test, and "{0}" shows that name in the run's label.
     */
    @Parameters(name = "{0}")
    public static Object[] classNames() {
        return new Object[] {"org.ixnelin.wssecurity.ut.mediator.UTTokenBuilder", "com.norberex.ei.ut.mediator.UTTokenBuilder"};
    }

    @Parameter
    public String className;

    @BeforeClass
    public static void bindUserStore() throws Exception {
        // The shared flag lets InitialContext instances created later see the binding made at the
        // end of this method.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the try block closes its only
        // connection, so the schema and row survive for the tests.
        dataSource.setURL("jdbc:h2:mem:userstore;DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("RUNSCRIPT FROM 'classpath:/um_user.sql'");
            // Only bob gets a stored password; carol has no row, which the refusal test relies on.
            statement.execute("INSERT INTO UM_USER VALUES ('bob', 'db-secret')");
        }
        new InitialContext().bind("jdbc/UserStore", dataSource);
    }

    @Test
    public void basicAuthHeaderGivesUsernameAndPassword() throws Exception {
        Axis2MessageContext message = message();
        // The password itself holds a colon, so "se:cret" is expected only if the decoded text is
        // split at its first colon.
        String credentials = Base64.encodeBase64String("alice:se:cret".getBytes());
        message.getAxis2MessageContext().setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS,
                Collections.singletonMap("Authorization", "Basic " + credentials));
        assertCredentials("alice", "se:cret",
                mediate(property("userNameProperty", "BASIC_AUTH") + property("passwordProperty", "BASIC_AUTH"), message));
    }

    @Test
    public void namedMessagePropertiesGiveUsernameAndPassword() throws Exception {
        Axis2MessageContext message = message();
        message.setProperty("user", "alice");
        message.setProperty("pass", "secret");
        assertCredentials("alice", "secret", mediate(NAMED_PROPERTIES, message));
    }

    @Test
    public void axis2PropertiesAreUsedWhereNamedOnesAreEmpty() throws Exception {
        Axis2MessageContext message = message();
        // A single space counts as empty here; the Axis2-level "username" and "password" must then
        // be used, and "pass" is never set.
        message.setProperty("user", " ");
        message.getAxis2MessageContext().setProperty("username", "alice");
        message.getAxis2MessageContext().setProperty("password", "secret");
        assertCredentials("alice", "secret", mediate(NAMED_PROPERTIES, message));
    }

    @Test
    public void passwordComesFromTheDatabase() throws Exception {
        String store = NAMED_PROPERTIES + property("dataSourceName", "jdbc/UserStore");
        // The message carries only the user, so the password must come from the default query on
        // UM_USER.
        assertCredentials("bob", "db-secret", mediate(store, messageFrom("bob")));
        // Upper-casing turns "db-secret" into "DB-SECRET", which shows this query replaced the
        // default one.
        String ownQuery = property("passwordSQLQuery", "SELECT UPPER(UM_USER_PASSWORD) FROM UM_USER WHERE UM_USER_NAME=?");
        assertCredentials("bob", "DB-SECRET", mediate(store + ownQuery, messageFrom("bob")));
    }

    @Test
    public void missingCredentialsAreRefused() throws Exception {
        // In order: no user at all, a user with no password source, and a configured store with no
        // row for carol.
        assertRefused("Username can not be null", NAMED_PROPERTIES, message());
        assertRefused("Password can not be null", NAMED_PROPERTIES, messageFrom("bob"));
        assertRefused("Password can not be null", NAMED_PROPERTIES + property("dataSourceName", "jdbc/UserStore"), messageFrom("carol"));
    }

    private static String property(String name, String value) {
        return "<property name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    /**
     * Every call builds its own configuration and environment, so no properties carry over between
     * tests.
     */
    private static Axis2MessageContext message() throws Exception {
        SynapseConfiguration configuration = new SynapseConfiguration();
        Axis2SynapseEnvironment environment = new Axis2SynapseEnvironment(
                ConfigurationContextFactory.createEmptyConfigurationContext(), configuration);
        return new Axis2MessageContext(new org.apache.axis2.context.MessageContext(), configuration, environment);
    }

    private static Axis2MessageContext messageFrom(String user) throws Exception {
        Axis2MessageContext message = message();
        message.setProperty("user", user);
        return message;
    }

    private Options mediate(String properties, Axis2MessageContext message) throws Exception {
        // The Synapse namespace on the class element lets MediatorFactoryFinder pick the class
        // mediator factory, as it would for a real configuration.
        ClassMediator mediator = (ClassMediator) MediatorFactoryFinder.getInstance().getMediator(AXIOMUtil.stringToOM(
                "<class xmlns=\"http://ws.apache.org/ns/synapse\" name=\"" + className + "\">" + properties + "</class>"),
                new Properties());
        mediator.init(message.getEnvironment());
        mediator.mediate(message);
        // The options read here are the ones the mediator filled in on the same Axis2 message.
        return message.getAxis2MessageContext().getOptions();
    }

    private static void assertCredentials(String username, String password, Options options) {
        assertEquals(username, options.getUserName());
        assertEquals(password, options.getPassword());
    }

    private void assertRefused(String error, String properties, Axis2MessageContext message) throws Exception {
        try {
            mediate(properties, message);
            fail("no error: " + error);
        } catch (SynapseException e) {
            // The expected text is matched against the cause, not the SynapseException's own
            // message. The AssertionError from fail is not a SynapseException, so it is not
            // caught.
            assertEquals(error, e.getCause().getMessage());
        }
    }
}
