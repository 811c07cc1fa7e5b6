/*
 * Holds the content of one notification: its texts, channel, payload, sender, group key, deep link,
 * extras and an optional image. The constructor is the only place fixed fields are set. It stamps a
 * missing sentAt with the current time and normalizes the sender through
 * NotificationHelper.nullToPlaceholder. It also downloads and decodes the image synchronously, so
 * constructing an instance can block the calling thread. Title, subtitle, message and group can
 * still change afterwards through package-private setters. toString gives a one-line summary for
 * logs.
 */
package com.evrivel.unreal.notifications;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.evrivel.unreal.DateFormatter;
import com.evrivel.unreal.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import channels.NotificationChannelInfo;

import org.json.JSONObject;

public class PushMessage
{
	private static final Logger log = new Logger("UE", "FortNotificationMeta");
	private static final DateFormatter timestampFormatter = new DateFormatter();
	private final String messageId;
	private final String contentInfo;
	private final int notificationResId;
	private final String type;
	private final String payload;
	private final NotificationChannelInfo channel;
	private final String extraData;
	private final String deepLink;
	private final JSONObject extras;
	private final String sentAt;
	private final String from;
	private final Bitmap image;
	private String title;
	private String subtitle;
	private String message;
	private String group;
	private String partyInfo;

	PushMessage(final String messageId, final String contentInfo, final int notificationResId, final String title,
					 final String subtitle, final String message, final String type, final String payload,
					 final NotificationChannelInfo channel, final String extraData, final String sentAt, final String from,
					 final String imageUrl, final String groupKey, final String deepLink, final JSONObject extras)
	{
		this.messageId = messageId;
		this.title = title;
		this.subtitle = subtitle;
		this.message = message;
		this.contentInfo = contentInfo;
		this.notificationResId = notificationResId;
		this.type = type;
		this.payload = payload;
		this.channel = channel;
		this.group = groupKey;
		this.deepLink = deepLink;
		this.extraData = extraData;
		this.extras = extras;
		// A null or empty sentAt is replaced with the current time formatted by DateFormatter, so
		// the stored value is never empty.
		this.sentAt = TextUtils.isEmpty(sentAt) ? timestampFormatter.format(System.currentTimeMillis()) : sentAt;
		this.from = NotificationHelper.nullToPlaceholder(from);
		Bitmap imageBitmap = null;

		// Fetch the notification image, giving up after the timeouts below.
		if (!TextUtils.isEmpty(imageUrl))
		{
			// Any failure here, whether from a malformed URL, a connect error, reading the
			// response code, or an ExecutionException or InterruptedException from the future, is
			// caught below and leaves the image null.
			try
			{
				final HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
				connection.setDoInput(true);
				// In the worst case the constructor can wait 2 s to connect, up to 5 s for the
				// response, and then another 5 s in future.get.
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(5000);
				connection.connect();
				try
				{
					// A non-200 response skips decoding; the connection is still disconnected below.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						final ExecutorService executor = Executors.newSingleThreadExecutor();
						// Decoding runs on its own thread so that future.get can bound the wait. A
						// decode failure is logged and yields null rather than throwing.
						final Future<Bitmap> future = executor.submit(() ->
						{
							try (final InputStream in = connection.getInputStream())
							{
								return BitmapFactory.decodeStream(in);
							}
							catch (final Exception ex)
							{
								log.logError(String.format("Failed to decode image for URL %s with exception : %s",
										imageUrl, ex.toString()));
								return null;
							}
						});
						try
						{
							// On a TimeoutException imageBitmap stays null and construction continues
							// without an image.
							imageBitmap = future.get(5, TimeUnit.SECONDS);
						}
						catch (final TimeoutException ex)
						{
							log.logError(String.format("Timeout when decoding image for URL %s with exception : %s",
									imageUrl, ex.toString()));
						}
						finally
						{
							// Ends the decode thread; a decode still running after a timeout is
							// interrupted, and the disconnect below closes its stream.
							executor.shutdownNow();
						}
					}
				}
				finally
				{
					connection.disconnect();
				}
			}
			catch (final Exception ex)
			{
				log.logError(String
						.format("Failed to setup notification image for URL %s with exception : %s", imageUrl,
								ex.toString()));
			}
		}

		// The image is null when there is no URL, when the server does not answer 200, or when
		// decoding fails or times out.
		this.image = imageBitmap;
	}

	void setMessage(final String message)
	{
		this.message = message;
	}


	void setSubtitle(final String subtitle)
	{
		this.subtitle = subtitle;
	}

	void setTitle(final String title)
	{
		this.title = title;
	}

	String getGroup()
	{
		return group;
	}

	String getIntentData()
	{
		return deepLink;
	}

	/**
	 * The "action" of the payload's extras, "" when there is none.
	 */
	String getAction()
	{
		return extras == null ? "" : extras.optString("action", "");
	}

	void setPartyInfo(final String partyInfo)
	{
		this.partyInfo = partyInfo;
	}

	/**
	 * What the notification-sent analytics event reports: id, type, sentAt and the party, if any.
	 */
	JSONObject getAnalyticsData()
	{
		final JSONObject analyticsData = new JSONObject();
		try
		{
			analyticsData.put("id", messageId).put("type", type).put("sentAt", sentAt).putOpt("party", partyInfo);
		}
		catch (final Exception ex)
		{
			log.logError("Failed to build analytics data : " + ex);
		}
		return analyticsData;
	}

	NotificationChannelInfo getChannel()
	{
		return this.channel;
	}

	String getFrom()
	{
		return from;
	}

	Bitmap getImage()
	{
		return image;
	}

	public String getMessage()
	{
		return message;
	}

	public String getExtraData()
	{
		return extraData;
	}

	int getNotificationResId()
	{
		return notificationResId;
	}

	public String getPayload()
	{
		return this.payload;
	}

	public String getSubtitle()
	{
		return this.subtitle;
	}

	public String getTitle()
	{
		return this.title;
	}

	public String getType()
	{
		return this.type;
	}

	void setGroup(final String group)
	{
		this.group = group;
	}

	@Override
	public String toString()
	{
		// Lists only some fields; subtitle, group, extraData, extras and the image are left out.
		return "FortNotificationMeta{" +
				"id=" + messageId +
				", notificationResId=" + notificationResId +
				", contentInfo='" + contentInfo + '\'' +
				", title='" + title + '\'' +
				", message='" + message + '\'' +
				", type='" + type + '\'' +
				", payload='" + payload + '\'' +
				", channel='" + channel.getId() + '\'' +
				", from='" + from + '\'' +
				", sentAt='" + sentAt + '\'' +
				'}';
	}
}
