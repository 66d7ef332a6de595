/*
 * Gives static access to one localized message bundle through a single private instance of
 * MessagesBase. The string constants are lookup keys whose values match their own names, so
 * callers write ApexLangMessages.getString(ApexLangMessages.APP_USER) rather than a bare literal.
 * Every static method hands its key to that instance, which is created when the class is
 * initialized, so callers need no setup call before the first lookup.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class ApexLangMessages extends MessagesBase {

    /**
     * Each constant below is a bundle key whose value is spelled exactly as its own name, so a
     * constant and its bundle entry must be renamed together or the lookup no longer matches.
     */
    public static final String APP_REGION_ID = "APP_REGION_ID";

    public static final String APP_REQUEST_DATA_HASH = "APP_REQUEST_DATA_HASH";

    /**
     * A dollar sign is legal in Java identifiers, so keys such as this one keep the dollar sign in
     * both the constant name and the key string.
     */
    public static final String APEX$ROW_SELECTOR = "APEX$ROW_SELECTOR";

    public static final String JET_BASE_DIRECTORY = "JET_BASE_DIRECTORY";

    public static final String APP_DATE_TIME_FORMAT = "APP_DATE_TIME_FORMAT";

    public static final String APEX$TASK_OWNER = "APEX$TASK_OWNER";

    public static final String APP_REGION_STATIC_ID = "APP_REGION_STATIC_ID";

    public static final String APEX_FILES = "APEX_FILES";

    public static final String WORKSPACE_ID = "WORKSPACE_ID";

    public static final String JET_CSS_DIRECTORY = "JET_CSS_DIRECTORY";

    public static final String OWNER = "OWNER";

    public static final String APP_NLS_DATE_FORMAT = "APP_NLS_DATE_FORMAT";

    public static final String SYSDATE_YYYYMMDD = "SYSDATE_YYYYMMDD";

    public static final String WORKSPACE_FILES = "WORKSPACE_FILES";

    public static final String APEX$TASK_OUTCOME = "APEX$TASK_OUTCOME";

    public static final String APEX$TASK_TEXT = "APEX$TASK_TEXT";

    public static final String APEX$WORKFLOW_INITIATOR = "APEX$WORKFLOW_INITIATOR";

    public static final String UPDATE_PAGE_NUMBER = "UPDATE_PAGE_NUMBER";

    public static final String MAIN_APP_ID = "MAIN_APP_ID";

    public static final String APEX$TASK_ID = "APEX$TASK_ID";

    public static final String APEX$TASK_DUE_ON = "APEX$TASK_DUE_ON";

    public static final String APEX$TASK_STATE = "APEX$TASK_STATE";

    public static final String APP_SESSION = "APP_SESSION";

    public static final String RENAME_FILE = "RENAME_FILE";

    public static final String APP_PAGE_ALIAS = "APP_PAGE_ALIAS";

    public static final String APEX$WORKFLOW_ACTIVITY_ID = "APEX$WORKFLOW_ACTIVITY_ID";

    public static final String APEX$TASK_MAX_RENEWAL_COUNT = "APEX$TASK_MAX_RENEWAL_COUNT";

    public static final String APP_SESSION_VISIBLE = "APP_SESSION_VISIBLE";

    public static final String HOME_LINK = "HOME_LINK";

    public static final String THEME_FILES = "THEME_FILES";

    public static final String APP_NLS_TIMESTAMP_FORMAT = "APP_NLS_TIMESTAMP_FORMAT";

    public static final String APEX$TASK_PK = "APEX$TASK_PK";

    public static final String APP_USER = "APP_USER";

    public static final String APEX$ROW_NUM = "APEX$ROW_NUM";

    public static final String APP_VERSION = "APP_VERSION";

    public static final String APEX$WORKFLOW_ID = "APEX$WORKFLOW_ID";

    public static final String UPDATE_PAGE_ALIAS = "UPDATE_PAGE_ALIAS";

    public static final String APP_PAGE_ID = "APP_PAGE_ID";

    public static final String APP_FILES = "APP_FILES";

    public static final String APEX$TASK_INITIATOR = "APEX$TASK_INITIATOR";

    public static final String APEX$ROW_STATUS = "APEX$ROW_STATUS";

    public static final String AUTHENTICATED_URL_PREFIX = "AUTHENTICATED_URL_PREFIX";

    public static final String BROWSER_LANGUAGE = "BROWSER_LANGUAGE";

    public static final String APEX$TASK_SUBJECT = "APEX$TASK_SUBJECT";

    public static final String LOGOUT_URL = "LOGOUT_URL";

    public static final String APP_UNIQUE_PAGE_ID = "APP_UNIQUE_PAGE_ID";

    public static final String APEX$WORKFLOW_CREATED_ON = "APEX$WORKFLOW_CREATED_ON";

    public static final String APP_ID = "APP_ID";

    /**
     * The key keeps the mixed case of the constant name, so the bundle entry must use the same
     * casing.
     */
    public static final String APP_AJAX_Xnn = "APP_AJAX_Xnn";

    public static final String APEX$TASK_PREVIOUS_ID = "APEX$TASK_PREVIOUS_ID";

    public static final String APEX$WORKFLOW_DETAIL_PK = "APEX$WORKFLOW_DETAIL_PK";

    public static final String PRINTER_FRIENDLY = "PRINTER_FRIENDLY";

    public static final String LOGIN_URL = "LOGIN_URL";

    public static final String THEME_DB_FILES = "THEME_DB_FILES";

    public static final String DEBUG = "DEBUG";

    public static final String CURRENT_PARENT_TAB_TEXT = "CURRENT_PARENT_TAB_TEXT";

    public static final String JET_JS_DIRECTORY = "JET_JS_DIRECTORY";

    public static final String APEX$TASK_RENEWAL_COUNT = "APEX$TASK_RENEWAL_COUNT";

    public static final String APP_BUILDER_SESSION = "APP_BUILDER_SESSION";

    public static final String APP_TITLE = "APP_TITLE";

    public static final String REQUEST = "REQUEST";

    public static final String APP_ALIAS = "APP_ALIAS";

    public static final String SQLERRM = "SQLERRM";

    public static final String APP_NLS_TIMESTAMP_TZ_FORMAT = "APP_NLS_TIMESTAMP_TZ_FORMAT";

    public static final String PUBLIC_URL_PREFIX = "PUBLIC_URL_PREFIX";

    public static final String APEX$WORKFLOW_STATE = "APEX$WORKFLOW_STATE";

    public static final String DEFAULT = "DEFAULT";

    public static final String APEX$TASK_CREATED_ON = "APEX$TASK_CREATED_ON";

    /**
     * The base name equals this class's fully qualified name, so the bundle is looked up under the
     * same package path as this class.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.extension.apex.core.apexlang.ApexLangMessages";

    /**
     * Built eagerly during class initialization, so every static method below works on the first
     * call and all of them share one loaded bundle.
     */
    private static final ApexLangMessages INSTANCE = new ApexLangMessages();

    /**
     * Private so the shared instance is the only one; this class's own loader is passed so the
     * bundle is found on the same class path that loaded this class.
     */
    private ApexLangMessages() {
        super(BUNDLE_NAME, ApexLangMessages.class.getClassLoader());
    }

    /**
     * Returns the bundle held by the shared instance, for callers that need a ResourceBundle
     * rather than single strings.
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    /**
     * Looks the key up through the base class; what comes back for an unknown key is decided
     * there.
     */
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Shorter alias that calls getString with the same key, so both names give the same result.
     */
    public static String get(String key) {
        return getString(key);
    }

    /**
     * Fills the arguments into the message stored under the key, with the formatting done in the
     * base class.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Reads the entry under the key as an Integer through the base class, for keys whose stored
     * text is a number.
     */
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
