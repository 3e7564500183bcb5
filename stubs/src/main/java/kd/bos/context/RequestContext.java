// Stand-in for the host platform: who is calling (user, account, language); set by the runner.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext implements Cloneable {

    private static volatile RequestContext global = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId = 1L;
    private String userName = "administrator";
    private String accountId = "1";
    private Lang lang = Lang.zh_CN;

    /** The context of this thread, else the one the runner set up. */
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        return rc != null ? rc : global;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    /** Resets every thread without its own context to user 1, zh_CN (the runner then sets the session's). */
    public static void reset() {
        CURRENT.remove();
        global = new RequestContext();
    }

    public RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
