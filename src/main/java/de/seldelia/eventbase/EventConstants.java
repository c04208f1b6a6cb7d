/*
 * Holds the short attribute keys and the integer event type codes as constants of an interface, so
 * they are shared by any class that refers to or implements it.
 */
package de.seldelia.eventbase;

public interface EventConstants {
    /**
     * Most keys are one or two letters; only the original-timestamp and data-request keys are
     * longer words.
     */
    public static final String ATTRIBUTE_UNITID = "u";
    public static final String ATTRIBUTE_TIMESTAMP = "t";       
    public static final String ATTRIBUTE_ORIGNAL_EVENT_TIMESTAMP = "oldTimestamp";
    public static final String ATTRIBUTE_STATEMODEL = "m";
    public static final String ATTRIBUTE_STATEID = "s";
    public static final String ATTRIBUTE_REMARK = "c";
    public static final String ATTRIBUTE_GEO_RMC = "r";
    public static final String ATTRIBUTE_GEO_GGA = "g";    
    public static final String ATTRIBUTE_GEO_TRUSTED = "v";
    public static final String ATTRIBUTE_GEO_REASON = "x";
    public static final String ATTRIBUTE_GEO_DISTANCE = "d";    
    public static final String ATTRIBUTE_SCANMANMESSAGE_TYPE = "st";
    public static final String ATTRIBUTE_SCANMANMESSAGE_INFO = "si";
    public static final String ATTRIBUTE_NOTIFY_MESSAGEID = "nm";
    public static final String ATTRIBUTE_NOTIFY_ENTRYFLAG = "ne";
    public static final String ATTRIBUTE_USE_USER = "uu";
    public static final String ATTRIBUTE_USE_LOGIN = "ul";
    /**
     * The request key and the value "acl" below are defined as a pair: the value belongs under
     * this key.
     */
    public static final String ATTRIBUTE_DATA_REQUEST = "req";
    public static final String VALUE_DATA_REQUEST = "acl";
    
    /**
     * Event type codes run from 0 to 6 with no gaps.
     */
    public static final int EVENTTYPE_GEO = 0;
    public static final int EVENTTYPE_STATE = 1;
    public static final int EVENTTYPE_SCANMANMESSAGE = 2;
    public static final int EVENTTYPE_KEEPALIVE = 3;
    public static final int EVENTTYPE_NOTIFY = 4;
    public static final int EVENTTYPE_USE = 5;
    public static final int EVENTTYPE_ACLREQUEST = 6;
    /**
     * -1 lies outside the 0 to 6 range of the known types, so it cannot clash with one of them.
     */
    public static final int EVENTTYPE_UNKNOWN = -1;
    
    
}
