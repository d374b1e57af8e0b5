package pl.valsavio.mojlicznik.utils.gcm;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.activity.MainActivityTablet;
import pl.valsavio.mojlicznik.api.model.Message;
import pl.valsavio.mojlicznik.api.model.MessageListResponse;
import pl.valsavio.mojlicznik.utils.BusProvider;

/**
 * Receives push messages. Google's push library is not available, so a push reaches this service
 * as a start intent. The service then asks the main screen for the messages newer than the newest
 * one kept from the last message list, and stops.
 */
public class MyGcmListenerService extends Service {

    /**
     * The preferences file is named after this class, which keeps it apart from the app's other
     * preference files.
     */
    static final String PREFERENCES = MyGcmListenerService.class.getCanonicalName();
    /**
     * Stored as the string the server sent; getNewest parses it on each read.
     */
    static final String NEWEST = "newest";
    /**
     * Changing this id makes a new channel on devices that already created this one.
     */
    static final String CHANNEL_ID = "messages";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a registered main screen handles this; with none open the push is dropped.
        BusProvider.get().post(new GetMessageList(getNewest(this), true));
        // Stops only if this is the latest start, so a push that arrives meanwhile still gets
        // handled.
        stopSelf(startId);
        // If the process is killed, the service is not restarted, so a missed push is not
        // replayed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * The newest time kept from the last message list, in epoch milliseconds; 0 when none was
     * kept yet or it is not a number.
     */
    static long getNewest(Context context) {
        String newest = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(NEWEST, null);
        return NumberUtils.toLong(newest, 0L);
    }

    /**
     * Keeps the reply's newest time for the next request and posts one notification per message.
     * Tapping a notification opens the main screen that asked for the list, with the message in
     * the "message" extra.
     */
    public static void notify(Context context, MessageListResponse messageListResponse) {
        if (messageListResponse == null || messageListResponse.response == null) {
            return;
        }
        // An empty newest keeps the stored value, so the next request still starts after the last
        // known message.
        if (StringUtils.isNotEmpty(messageListResponse.response.newest)) {
            // apply writes to disk later, but a getNewest in the same process already sees the new
            // value.
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(NEWEST, messageListResponse.response.newest).apply();
        }
        List<Message> messages = messageListResponse.response.messages;
        // The newest time is stored before this check, so a reply with no messages still advances
        // it.
        if (messages == null || messages.isEmpty()) {
            return;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Does nothing below API 26, which has no channels.
        notificationManager.createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(context.getString(R.string.notification_channel_messages))
                        .build());

        // Any context that is not the tablet screen, including a non-activity one, opens
        // MainActivity.
        Class<?> mainScreen = context instanceof MainActivityTablet ? MainActivityTablet.class : MainActivity.class;
        for (Message message : messages) {
            if (message == null) {
                continue;
            }
            // Equal messages share an id, so a message listed again replaces its notification
            // instead of adding another. The id is also the intent's request code, which keeps
            // each notification's extra apart.
            int id = message.hashCode();

            Intent intent = new Intent(context, mainScreen);
            // An open instance of the screen is brought to the front and gets the intent, instead
            // of a second copy starting.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("message", message);
            // UPDATE_CURRENT puts this message into a pending intent that already has this request
            // code. Android 12 and later require IMMUTABLE or MUTABLE.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.usage_tab_icon)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message.text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message.text))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            // The message date is epoch milliseconds; without one the post time is shown.
            long date = NumberUtils.toLong(message.date, 0L);
            // 0 covers a missing or non-numeric date; a negative date is skipped too.
            if (date > 0) {
                builder.setWhen(date).setShowWhen(true);
            }
            // Posting with an id that is already shown replaces that notification.
            notificationManager.notify(id, builder.build());
        }
    }
}
