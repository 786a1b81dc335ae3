/*
 * Shared strings and IDs. The values from L10 to FULL serve both as stored preference keys and as
 * service intent extra names. The two IDs keep the foreground status notification apart from alert
 * notifications.
 */
package pelterix.batteryalarm;

interface Constants {

    String BAT = "Battery: ";
    String BAT_LEV = "Battery level is ";
    String FULL_MSG1 = "Battery is completely charged";
    String FULL_MSG2 = "You can disconnect the phone from the charging source";
    String LOW = "WARNING! Battery level to low!";
    String ALARM = "alarm";
    String FULL = "full";
    String L10 = "10";
    String L20 = "20";
    String L30 = "30";
    String L40 = "40";
    String L50 = "50";


    int DEFAULT_NOTIFICATION_ID = 2793;
    int START_NOTIFICATION_ID = 3927;


}
