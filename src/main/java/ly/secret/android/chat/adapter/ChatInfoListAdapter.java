/*
 * Binds each chat list row: an avatar or blurred photo, the related secret's text and background,
 * a title colour, a time label, an unread badge and the last message. Clicking the front layer
 * either answers a pending chat request through dealRequest or opens the chat view. The delete
 * button posts a delete request, and only on success removes the row and its local records.
 * ChatInfoListSwipeHandler maps a swipe to a visible row, and setSwipeOpen drives that row's
 * spring, whose SpringListener slides the front layer; openHolder and hasOpenItem let it close the
 * previously opened row first. The context passed in must be a ChatInfoListActivity, since the
 * constructor casts it.
 */
package ly.secret.android.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qihoo.messenger.util.MD5Util;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ly.secret.android.chat.DBCreateUtil;
import ly.secret.android.chat.model.ChatContentObjDB;
import ly.secret.android.chat.model.ChatInfoListObjDB;
import ly.secret.android.chat.model.RequestDealChat;
import ly.secret.android.chat.model.RequestDeleteChatInfoItem;
import ly.secret.android.chat.model.ResponseNotifyCount;
import ly.secret.android.chat.model.ResponseNotifyObj;
import ly.secret.android.chat.ui.ChatInfoListActivity;
import ly.secret.android.chat.ui.ChatViewActivity;
import ly.secret.android.chat.ui.FullScreenImageActivity;
import ly.secret.android.china.R;
import ly.secret.android.ui.MainActivity;
import ly.secret.android.ui.SwipeDetector;
import ly.secret.android.utils.DialogUtils;
import ly.secret.android.utils.HttpNetUtil;
import ly.secret.android.utils.ImageLoaderUtil;
import ly.secret.android.utils.ImgUtil;
import ly.secret.android.utils.Log;
import ly.secret.android.utils.SizeUtils;
import ly.secret.android.utils.ToastUtil;
import ly.secret.android.utils.Util;

import org.apache.http.entity.StringEntity;

public class ChatInfoListAdapter extends BaseAdapter {

	Context context;
	/**
	 * Backing list, read by position in every adapter callback; it may be null, in which case
	 * getCount reports no rows.
	 */
	ArrayList<ChatInfoListObjDB> items;
	/**
	 * The same object as context, cast once; used for refreshLayout, chatInfoDb and starting
	 * activities.
	 */
	ChatInfoListActivity activity;

	ListView listView;
	/**
	 * One spring system shared by every row's spring, so all row animations advance together.
	 */
	private final BaseSpringSystem springSystem = SpringSystem.create();
	/**
	 * Holder of the row last swiped open; read only while hasOpenItem is true, so that row can be
	 * closed before another opens.
	 */
	private ViewHolder openHolder;
	private boolean hasOpenItem;
	public ChatInfoListSwipeHandler swipeHandler;

	/**
	 * Width in pixels that an open row's front layer is shifted left, converted once from 62dp.
	 */
	int swipeWidth;

	/**
	 * Padding applied around avatar symbols; photo rows set it back to zero so the photo fills the
	 * view.
	 */
	private int avatarPadding;
	// vertical correction applied to touch events before resolving the list position
	private int touchYOffset;

	public ChatInfoListAdapter(Context context,
			ArrayList<ChatInfoListObjDB> items, ListView listView) {
		super();
		this.activity = (ChatInfoListActivity) context;
		this.context = context;
		this.listView = listView;
		this.items = items;

		swipeWidth = SizeUtils.dpToPx(context, 62);
		avatarPadding = SizeUtils.dpToPx(context, 15);

		// Negative, so a touch is looked up 52dp higher in the list than the y coordinate the
		// swipe detector reports.
		touchYOffset = -SizeUtils.dpToPx(context, 52);

		swipeHandler = new ChatInfoListSwipeHandler(context);

		// These formats use the default locale and are used only by setTimeText, with dateFormat
		// used only to parse the day strings built there.
		fullDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		monthDayFormat = new SimpleDateFormat("MM月dd日 HH:mm");
		timeFormat = new SimpleDateFormat("HH:mm");
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		// Database of chat messages (ChatContentObjDB); chat list entries themselves are stored
		// through activity.chatInfoDb.
		dbUtils = DBCreateUtil.getInstance().getDbUtils(context);
	}

	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged for the list to redraw.
	 */
	public void setItems(ArrayList<ChatInfoListObjDB> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public int getViewTypeCount() {
		// Two types, so avatar rows and photo rows are recycled separately and a row is never
		// rebound across the two layouts.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {

		ChatInfoListObjDB item = items.get(position);

		// This rule must match the one in getView that chooses loadAvatar or loadPhoto. A null
		// photo URL is not equal to "", so it counts as a photo row.
		if (item.isOwner() || "".equals(item.getPhotoCdnUrl())) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever a row is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ChatInfoListObjDB item = items.get(position);

		Log.d("dev", item.toString());

		final ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_chat_info_list,
					null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
			// A spring and its listener are created once per inflated row and reused each time the
			// row is recycled.
			holder.spring = springSystem.createSpring();
			holder.spring.addListener(new SpringListener(holder));
		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		// Snapping the spring and the translation back to zero makes a recycled row appear closed,
		// whatever state it was in before.
		holder.spring.setCurrentValue(0);
		ViewHelper.setTranslationX(holder.frontLayout, 0);
		holder.swiped = false;
		// Hidden by default; only the status switch below can show it, so a recycled badge never
		// carries over.
		holder.newCountView.setVisibility(View.INVISIBLE);

		// When true, the server's last message is shown instead of the newest locally stored
		// message.
		boolean hasNewChatText = false;

		// Status 1 shows a fixed badge of 1 to the non-owner. Status 2 looks up the unread count
		// in MainActivity.chatNotifications by secret id and chat id, and a later match overrides an
		// earlier one.
		switch (item.getStatus()) {
		case 1:
			if (!item.isOwner()) {
				holder.newCountView.setVisibility(View.VISIBLE);
				holder.newCountView.setText("1");
			}

			break;
		case 2:
			int count = 0;

			if (MainActivity.chatNotifications != null) {
				for (ResponseNotifyObj notification : MainActivity.chatNotifications) {
					// equals is called on the notification's secret id, so that value must be
					// non-null.
					if (notification.getSecretId().equals(item.getSecretID())) {

						for (ResponseNotifyCount chatCount : notification.getChats()) {
							if (item.getChatId().equals(chatCount.getChatId())) {
								count = chatCount.getNewMessageCount();
							}
						}
					}
				}
			}

			if (count > 0) {
				holder.newCountView.setVisibility(View.VISIBLE);
				holder.newCountView.setText(count + "");
				hasNewChatText = true;
			}

			break;
		}

		// Re-set on every bind so the listener captures this row's current item and holder.
		holder.frontLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (item.getStatus()) {
				case 1:
					// The sender of a pending request only gets a toast; the receiver gets an
					// agree or refuse dialog that calls dealRequest.
					if (item.isOwner()) {
						ToastUtil.getInstance().show(context,
								context.getString(R.string.chat_request_sent));
					} else {
						DialogUtils.createDialog(
								context,
								context.getString(R.string.chat_alert),
								context.getString(R.string.chat_new_request),
								context.getString(R.string.chat_agree),
								context.getString(R.string.chat_refuse),
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										dealRequest(holder, item, true);
									}
								}, new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										dealRequest(holder, item, false);
									}
								}, true).show();
					}

					break;
				case 2:

					// Status 2 opens the conversation; any other status makes a click do nothing.
					Intent intent = new Intent(activity, ChatViewActivity.class);
					intent.putExtra("fromChatInfoListClick", true);
					intent.putExtra("chatID", item.getChatId());
					intent.putExtra("secretID", item.getSecretID());
					activity.startActivity(intent);
					break;
				}
			}
		});

		// Same rule as getItemViewType, so a recycled view always matches the layout type it was
		// created for.
		if (item.isOwner() || "".equals(item.getPhotoCdnUrl())) {
			loadAvatar(holder, item);
		} else {
			loadPhoto(holder, item);
		}

		bindSecretContent(holder, item);

		// updateTime is in seconds; for example 90 becomes 90000 ms before setTimeText reads it.
		setTimeText(item.getUpdateTime() * DateUtils.SECOND_IN_MILLIS, holder.timeView);

		// A drawable that fills the whole status view with the title colour; an empty colour
		// string draws nothing. Color.parseColor throws IllegalArgumentException on a string it
		// cannot parse.
		holder.statusView.setImageDrawable(new Drawable() {
			@Override
			public void draw(Canvas canvas) {
				if (!"".equals(item.getTitleColor())) {
					canvas.drawColor(Color.parseColor(item.getTitleColor()));
				}
			}

			@Override
			public void setAlpha(int alpha) {

			}

			@Override
			public void setColorFilter(ColorFilter cf) {

			}

			@Override
			public int getOpacity() {
				return PixelFormat.UNKNOWN;
			}
		});

		holder.statusTextView.setText(item.getTitle());

		// With an unread badge the item's lastMessage is shown; otherwise the newest stored
		// message for this chat, an image placeholder text if that message has an image, or
		// lastMessage when nothing is stored.
		if (hasNewChatText) {
			holder.contentView.setText(item.getLastMessage());
		} else {
			try {
				// orderBy with true sorts ids descending, so findFirst returns the message with
				// the highest id.
				ChatContentObjDB chatContentObj = dbUtils
						.findFirst(Selector
								.from(ChatContentObjDB.class)
								.where("chat_id", "=",
										item.getChatId())
								.orderBy("id", true));

				if (chatContentObj != null) {
					if (chatContentObj.isHasImage()) {
						holder.contentView
								.setText(context
										.getString(R.string.chat_info_type_img));
					} else {
						holder.contentView.setText(chatContentObj.getText());
					}
				} else {
					holder.contentView.setText(item.getLastMessage());
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		// The delete button asks for confirmation first; the dialog's cancel side has no listener.
		holder.deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogUtils.createDialog(
						context,
						context.getString(R.string.chat_alert),
						context.getString(R.string.chat_info_delete_sure),
						context.getString(R.string.chat_delete),
						context.getString(R.string.chat_cancel),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								deleteChatItem(holder, item);
							}
						}, null, false).show();
			}
		});

		return convertView;
	}

	/**
	 * Turns on the activity's refresh indicator and makes the row unclickable until the server
	 * answers, then posts the chat id and the accept flag as a JSON body. Agreeing sets status 2
	 * and the agreed text, saves the entry and redraws the list. Refusing hands the row to
	 * deleteChatItem. A failure only restores the indicator and clickability.
	 */
	final void dealRequest(final ViewHolder holder, final ChatInfoListObjDB item,
			final boolean agree) {
		activity.refreshLayout.setRefreshing(true);
		holder.frontLayout.setClickable(false);

		RequestParams params = HttpNetUtil.getRequestParams(context);
		RequestDealChat requestObj = new RequestDealChat();
		requestObj.setChatId(item.getChatId());
		requestObj.setHasAccepted(agree);

		Log.d("dev", requestObj.toString());
		Gson gson = new Gson();
		// UTF-8 is always supported in Java, so this catch is not expected to run.
		try {
			StringEntity stringEntity = new StringEntity(gson.toJson(requestObj),
					"UTF-8");
			params.setBodyEntity(stringEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpMethod.POST, HttpNetUtil.URL_DEAL_CHAT, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						holder.frontLayout.setClickable(true);
						activity.refreshLayout.setRefreshing(false);
						if (agree) {
							item.setStatus(2);
							item.setLastMessage(context
									.getString(R.string.chat_had_agree));
							try {

								// Persisting the new status keeps the row as an open chat the next
								// time the list is loaded from the database.
								activity.chatInfoDb.saveOrUpdate(item);
							} catch (DbException e) {
								e.printStackTrace();
							}

							notifyDataSetChanged();
						} else {
							// A refusal is followed by a delete request, which again makes the row
							// unclickable until that second call answers.
							deleteChatItem(holder, item);
						}
					}

					@Override
					public void onFailure(HttpException e,
							String msg) {
						holder.frontLayout.setClickable(true);
						activity.refreshLayout.setRefreshing(false);
					}
				});
	}

	/**
	 * The server delete comes first. Only on success are the row and its local data removed; on
	 * failure a toast is shown and the row stays.
	 */
	private void deleteChatItem(final ViewHolder holder,
			final ChatInfoListObjDB item) {
		holder.frontLayout.setClickable(false);

		RequestParams params = HttpNetUtil.getRequestParams(context);
		RequestDeleteChatInfoItem requestObj = new RequestDeleteChatInfoItem();
		requestObj.setChatId(item.getChatId());
		Gson gson = new Gson();
		try {
			StringEntity stringEntity = new StringEntity(gson.toJson(requestObj),
					"UTF-8");
			params.setBodyEntity(stringEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpMethod.POST, HttpNetUtil.URL_DELETE_CHAT, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						holder.frontLayout.setClickable(true);

						// The row is removed and redrawn at once, before the background database
						// deletes below finish.
						items.remove(item);
						notifyDataSetChanged();

						// remove the local chat messages and the chat entry
						new AsyncTask<Void, Void, Boolean>() {
							// Runs from doInBackground, off the main thread. Messages are deleted
							// by chat_id, then the list entry; a DbException in the first delete
							// skips the second and yields false.
							protected Boolean deleteInBackground(Void... params) {
								try {
									dbUtils.delete(ChatContentObjDB.class, WhereBuilder
											.b("chat_id", "=", item.getChatId()));
									activity.chatInfoDb.delete(item);
								} catch (DbException e) {
									e.printStackTrace();
									return false;
								}

								return true;
							}

							// Receives the flag from onPostExecute and only passes it on to the
							// base class.
							protected void onPostDelete(Boolean result) {
								super.onPostExecute(result);
							}

							@Override
							protected Boolean doInBackground(Void... params) {
								return deleteInBackground(params);
							}

							@Override
							protected void onPostExecute(Boolean result) {
								onPostDelete(result);
							}
						}.execute();
					}

					@Override
					public void onFailure(HttpException e,
							String msg) {
						holder.frontLayout.setClickable(true);
						ToastUtil.getInstance().show(context,
								context.getString(R.string.chat_delete_error));
						Log.d("dev", "deleteItem onFailure");
					}
				});
	}

	/**
	 * Shows a blurred copy of the chat photo. A background task first tries a cached blurred file,
	 * and on a miss the photo is downloaded, blurred, stored and shown. Each step checks that the
	 * view is still tagged with this item, so results for a chat the row no longer shows are
	 * dropped.
	 */
	private void loadPhoto(final ViewHolder holder,
			final ChatInfoListObjDB item) {
		holder.avatarView.setPadding(0, 0, 0, 0);

		// Cleared first so a recycled row does not show the previous chat's image while loading.
		holder.avatarView.setImageBitmap(null);
		// The row's chat: tasks and downloads begun for a chat it showed before leave it alone.
		holder.avatarView.setTag(item);
		ImageLoaderUtil.getImageLoader(context).cancelDisplayTask(holder.avatarView);

		// the blurred photo is cached in the files dir; load it from there or blur and store it
		new AsyncTask<Context, Void, Bitmap>() {
			protected Bitmap loadBlurBitmap(Context... contexts) {
				// The cache name depends only on the photo URL, so every row with the same URL
				// shares one blurred file. loadBlurBitmap and saveBlurFile build the same path.
				return ImgUtil.loadBitmap(contexts[0].getFilesDir() + "/"
						+ MD5Util.md5(item.getPhotoCdnUrl()) + "blur");
			}

			protected void showBlurBitmap(Bitmap blurBitmap) {
				// Identity check against the tag set in loadPhoto; if the row was rebound
				// meanwhile, nothing is shown.
				if (holder.avatarView.getTag() != item) {
					return;
				} else if (blurBitmap != null) {
					holder.avatarView.setImageBitmap(blurBitmap);
					holder.avatarView
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(context,
											FullScreenImageActivity.class);
									intent.putExtra("url",
											item.getPhotoCdnUrl());
									context.startActivity(intent);
								}
							});
				} else {
					// A null result is treated as no cached file, so the photo is downloaded
					// through the image loader.
					ImageLoaderUtil
							.getImageLoader(context)
							.displayImage(item.getPhotoCdnUrl(),
									holder.avatarView,
									ImageLoaderUtil.getDisplayOptions(),
									new ImageLoadingListener() {
										@Override
										public void onLoadingStarted(String url, View view) {
										}

										@Override
										public void onLoadingFailed(String url,
												View view, FailReason failReason) {
										}

										@Override
										public void onLoadingComplete(String url,
												View view, final Bitmap loadedImage) {
											// Clears the bitmap delivered by the loader so only
											// the blurred version appears on this row.
											holder.avatarView
													.setImageBitmap(null);

											new AsyncTask<Void, Void, Bitmap>() {
												protected Bitmap saveBlurFile(
														Void... params) {
													// Blurred off the main thread and written to the
													// cache path, so later binds of this URL skip the
													// download.
													Bitmap blurImg = ImageLoaderUtil
															.blur(loadedImage, 30);
													ImgUtil.saveBitmap(blurImg,
															context.getFilesDir()
																	+ "/"
																	+ MD5Util.md5(item
																			.getPhotoCdnUrl())
																	+ "blur");

													return blurImg;
												}

												protected void applyBlur(
														Bitmap blurBitmap) {
													// Same tag check as showBlurBitmap, since the row
													// may have been rebound while blurring.
													if (holder.avatarView.getTag() != item) {
														return;
													}
													holder.avatarView
															.setImageBitmap(blurBitmap);
													holder.avatarView
															.setOnClickListener(new View.OnClickListener() {
																@Override
																public void onClick(
																		View view) {
																	Intent intent = new Intent(
																			context,
																			FullScreenImageActivity.class);
																	intent.putExtra(
																			"url",
																			item.getPhotoCdnUrl());
																	context.startActivity(intent);
																}
															});

													super.onPostExecute(blurBitmap);
												}

												@Override
												protected Bitmap doInBackground(
														Void... params) {
													return saveBlurFile(params);
												}

												@Override
												protected void onPostExecute(
														Bitmap result) {
													applyBlur(result);
												}
											}.execute();
										}

										@Override
										public void onLoadingCancelled(String url,
												View view) {
										}
									});
				}

				super.onPostExecute(blurBitmap);

			}

			@Override
			protected Bitmap doInBackground(Context... params) {
				return loadBlurBitmap(params);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				showBlurBitmap(result);
			}
		}.execute(context);
	}

	/**
	 * The click listener, the row's chat and the photo download are removed so a recycled photo
	 * row's full-screen handler and pending photo do not carry over to an avatar row.
	 */
	private void loadAvatar(ViewHolder holder, ChatInfoListObjDB item) {

		holder.avatarView.setOnClickListener(null);
		holder.avatarView.setTag(null);
		ImageLoaderUtil.getImageLoader(context).cancelDisplayTask(holder.avatarView);

		// Avatar rows get padding so the symbol sits inside the circular background, unlike photo
		// rows.
		holder.avatarView.setPadding(avatarPadding, avatarPadding,
				avatarPadding, avatarPadding);

		if (!item.isSecretAuthor()) {
			// For example R=200, G=100, B=50 tints the symbol rgb(200,100,50), and the circle gets
			// the same colour with alpha 64 of 255.
			int color = Color.rgb(item.getAvatarColorR().shortValue(),
					item.getAvatarColorG().shortValue(), item
							.getAvatarColorB().shortValue());

			holder.avatarView.setColorFilter(color);

			Picasso.with(context)
					.load(SizeUtils.resolveImageUrl(context, item.getAvatarSymbolUrl()))
					.into(holder.avatarView);

			Drawable d = context.getResources().getDrawable(
					R.drawable.avatar_circle);

			d.setColorFilter(Color.argb(64, item.getAvatarColorR()
					.shortValue(), item.getAvatarColorG().shortValue(), item
					.getAvatarColorB().shortValue()), PorterDuff.Mode.SRC_ATOP);

			Util.setBackgroundDrawable(holder.avatarView, d);
		} else {
			// The secret's author gets a white crown on a fixed blue circle instead of a per-chat
			// colour.
			holder.avatarView.setColorFilter(Color.WHITE);
			holder.avatarView.setImageResource(R.drawable.ic_avatar_crown);

			Drawable d = context.getResources().getDrawable(
					R.drawable.avatar_circle);

			d.setColorFilter(Color.rgb(88, 182, 225), PorterDuff.Mode.SRC_ATOP);

			Util.setBackgroundDrawable(holder.avatarView, d);
		}
	}

	/**
	 * Shows the secret's message over its image, or in black text on no background. Tapping it
	 * stores the secret id and type in static fields, sets the MainActivity flag, and only then
	 * starts MainActivity.
	 */
	private void bindSecretContent(ViewHolder holder,
			final ChatInfoListObjDB item) {

		// White text is used over an image background; text-only secrets clear the background and
		// use black text.
		if (item.isHasImage()) {
			holder.secretContentView.setTextColor(Color.WHITE);
			ImageLoaderUtil.getImageLoader(context).displayImage(item.getSecretImageUrl(),
					holder.secretBackgroundView, ImageLoaderUtil.getDisplayOptions());
		} else {
			holder.secretBackgroundView.setImageBitmap(null);
			holder.secretContentView.setTextColor(Color.BLACK);
		}

		holder.secretContentView.setText(item.getSecretMessage());

		holder.secretLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (item.isPoll()) {
					ChatInfoListActivity.secretDetail.currentType = ChatInfoListActivity.secretDetail.pollType;
				} else {
					ChatInfoListActivity.secretDetail.currentType = ChatInfoListActivity.secretDetail.normalType;
				}
				ChatInfoListActivity.secretDetail.setSecretId(item.getSecretID());
				MainActivity.showSecretDetail = true;

				activity.startActivity(new Intent(activity, MainActivity.class));
			}
		});
	}

	/**
	 * pointToPosition returns an adapter position, and subtracting the first visible position
	 * turns it into a child index. For example position 12 with first visible 10 gives child 2.
	 * INVALID_POSITION is -1, so a miss always gives a negative index, which the swipe callbacks
	 * skip.
	 */
	public int positionForEvent(MotionEvent event) {
		return listView.pointToPosition((int) event.getX(),
				(int) event.getY() + touchYOffset)
				- listView.getFirstVisiblePosition();
	}

	/**
	 * Does nothing for a null holder or a row already in the requested state. The list is disabled
	 * until the spring comes to rest, when SpringListener.onSpringAtRest enables it again.
	 */
	public void setSwipeOpen(ViewHolder holder, boolean open) {

		if (holder == null) {
			return;
		}
		if (open && holder.swiped || !open && !holder.swiped) {
			return;
		}

		listView.setEnabled(false);

		if (open) {
			// only one item may be swiped open at a time
			if (hasOpenItem) {
				// The previously open row is animated shut and marked closed before the new row
				// opens.
				openHolder.spring.setEndValue(0);
				openHolder.swiped = false;
			}

			holder.swiped = true;
			holder.spring.setEndValue(1);
			hasOpenItem = true;
			openHolder = holder;
		} else {
			holder.swiped = false;
			holder.spring.setEndValue(0);
			// Only an open row reaches here, because of the early return above, so clearing the
			// flag leaves no row open.
			hasOpenItem = false;
		}
	}

	/**
	 * Turns a row's spring value into a horizontal shift of its front layer: 0 is closed and 1 is
	 * swipeWidth to the left. The mapping is linear, so with swipeWidth 124 px a value of 0.5
	 * gives -62 px, and spring overshoot past 1 moves the layer slightly further.
	 */
	class SpringListener extends SimpleSpringListener {

		private View frontView;
		private double swipeDistance;
		private ViewHolder holder;

		SpringListener(ViewHolder holder) {
			this.holder = holder;
			this.frontView = holder.frontLayout;
		}

		@Override
		public void onSpringUpdate(Spring spring) {
			float mappedValue = (float) SpringUtil.mapValueFromRangeToRange(
					spring.getCurrentValue(), 0, 1, 0, swipeDistance);

			ViewHelper.setTranslationX(frontView, mappedValue);

		}

		@Override
		public void onSpringActivate(Spring spring) {
			super.onSpringActivate(spring);
			// Read again each time the spring starts moving; negative, so the front layer slides
			// left.
			swipeDistance = -1 * swipeWidth;
			// Transient state keeps the ListView from recycling this row while it is moving.
			frontView.setHasTransientState(true);
			listView.requestDisallowInterceptTouchEvent(true);
		}

		@Override
		public void onSpringAtRest(Spring spring) {
			super.onSpringAtRest(spring);
			// Undoes the touch interception and list disabling done while the spring was moving.
			listView.requestDisallowInterceptTouchEvent(false);
			frontView.setHasTransientState(false);
			listView.setEnabled(true);
		}

	}

	/**
	 * Maps detected horizontal swipes onto rows: left opens the row under the touch and right
	 * closes it. Vertical swipes are ignored, and both horizontal handlers return true.
	 */
	public class ChatInfoListSwipeHandler extends SwipeDetector {

		Context context;

		ChatInfoListSwipeHandler(Context context) {
			super(context, 3, 120, 200);
			this.context = context;
		}

		@Override
		protected boolean onSwipeRight() {
			int index = positionForEvent(touchEvent);
			if (index >= 0) {
				Log.d("dev", "index:" + index);
				// index is a child index among the visible rows, taken from positionForEvent, and
				// each child's tag is the ViewHolder set in getView.
				ViewHolder holder = (ViewHolder) listView.getChildAt(index)
						.getTag();
				if (holder != null) {
					setSwipeOpen(holder, false);
				}
			}
			return true;
		}

		@Override
		protected boolean onSwipeLeft() {
			int index = positionForEvent(touchEvent);
			if (index >= 0) {
				Log.d("dev", "index:" + index);
				ViewHolder holder = (ViewHolder) listView.getChildAt(index)
						.getTag();
				if (holder != null) {
					setSwipeOpen(holder, true);
				}
			}

			return true;
		}

		@Override
		protected void onSwipeUp() {

		}

		@Override
		protected void onSwipeDown() {

		}
	}

	/**
	 * Caches a row's views, found once when the row is inflated, together with that row's spring
	 * and its open or closed state.
	 */
	class ViewHolder {
		public Spring spring;
		/**
		 * True while the row is open or opening; setSwipeOpen uses it to ignore repeated swipes in
		 * the same direction.
		 */
		public boolean swiped;

		public ImageView avatarView;
		public ImageView statusView;
		public ImageView secretBackgroundView;

		public TextView newCountView;
		public TextView contentView;
		public TextView statusTextView;
		public TextView deleteView;
		public TextView timeView;
		public TextView secretContentView;

		public RelativeLayout photoLayout;
		public RelativeLayout frontLayout;
		public RelativeLayout secretLayout;

		public ViewHolder(View convertView) {
			avatarView = (ImageView) convertView.findViewById(R.id.iv_photo);
			statusView = (ImageView) convertView.findViewById(R.id.iv_status);
			secretBackgroundView = (ImageView) convertView
					.findViewById(R.id.iv_secret_background);

			newCountView = (TextView) convertView
					.findViewById(R.id.tv_chat_new_count);
			contentView = (TextView) convertView.findViewById(R.id.tv_content);
			statusTextView = (TextView) convertView
					.findViewById(R.id.tv_status);
			deleteView = (TextView) convertView.findViewById(R.id.tv_delete);
			timeView = (TextView) convertView.findViewById(R.id.tv_time);
			secretContentView = (TextView) convertView
					.findViewById(R.id.tv_secret_content);

			photoLayout = (RelativeLayout) convertView
					.findViewById(R.id.rl_photo);
			frontLayout = (RelativeLayout) convertView
					.findViewById(R.id.rl_front);
			secretLayout = (RelativeLayout) convertView
					.findViewById(R.id.rl_secret);

		}

	}

	SimpleDateFormat fullDateFormat;
	SimpleDateFormat monthDayFormat;
	SimpleDateFormat timeFormat;
	SimpleDateFormat dateFormat;

	/**
	 * Builds the local midnight of today and of the timestamp's day by formatting and re-parsing a
	 * year-month-day string. Their difference in whole days picks the label. For example at 09:00,
	 * a timestamp of 23:30 the evening before is one day back and shows "昨天 23:30". Same day shows
	 * only HH:mm, the same year shows month, day and time, and older times show the full date.
	 */
	private void setTimeText(Long timestamp, TextView timeView) {

		Calendar nowDate = Calendar.getInstance();
		nowDate.setTimeInMillis(System.currentTimeMillis());
		int nowYear = nowDate.get(Calendar.YEAR);
		int nowMonth = nowDate.get(Calendar.MONTH);
		int nowDay = nowDate.get(Calendar.DAY_OF_MONTH);

		Calendar secretDate = Calendar.getInstance();
		secretDate.setTimeInMillis(timestamp);
		int createYear = secretDate.get(Calendar.YEAR);
		int createMonth = secretDate.get(Calendar.MONTH);
		int createDay = secretDate.get(Calendar.DAY_OF_MONTH);

		// Calendar months are zero-based, the "yyyy-MM-dd" pattern is not
		String nowDateString = nowYear + "-" + (nowMonth + 1) + "-" + nowDay;
		String createDateString = createYear + "-" + (createMonth + 1) + "-"
				+ createDay;

		try {
			Date nowMidnight = dateFormat.parse(nowDateString);
			Date createMidnight = dateFormat.parse(createDateString);

			long diff = nowMidnight.getTime() - createMidnight.getTime();
			long days = diff / DateUtils.DAY_IN_MILLIS;
			// Checked before the same-day branch; a timestamp on the same day gives 0 days and
			// falls through to it.
			if (days == 1L) {
				timeView.setText("昨天 " + timeFormat.format(secretDate.getTime()));
			} else if (nowYear == createYear && nowMonth == createMonth
					&& nowDay == createDay) {
				timeView.setText(timeFormat.format(secretDate.getTime()));
			} else if (nowYear == createYear) {
				timeView.setText(monthDayFormat.format(secretDate.getTime()));
			} else {
				timeView.setText(fullDateFormat.format(secretDate.getTime()));
			}

		} catch (ParseException e) {
			// If the day strings cannot be parsed, the time label is hidden.
			timeView.setVisibility(View.GONE);
			e.printStackTrace();
		}

	}

	/**
	 * Created in the constructor and used for message lookups in getView and message deletes in
	 * deleteChatItem.
	 */
	DbUtils dbUtils;

}
