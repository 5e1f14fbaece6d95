/*
 * Runs the compose screen for a new post: the user types text over a square background that is
 * either a generated colour-and-texture image or a photo from the camera, the gallery or an image
 * search, and then sends it. Swipes go to applySwipe. On a generated background it steps through
 * the static swatch and mask lists and redraws. On a photo it maps the drag distance to a blur
 * radius or a brightness factor applied to backgroundBitmap. Photos travel camera or gallery →
 * tempImageFile → CropImage → onActivityResult, while search results arrive through
 * PostBackgroundImageTarget; each path marks pendingPost as carrying an image. Sending fills
 * pendingPost, may write the background to a JPEG and detect faces in it, then asks the session
 * for a post warning. PostActivitySessionListener either shows a warning dialog or hands the post
 * back through finishWithResult, and a five second timeout also finishes if no answer comes.
 */
package ly.secret.android.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.google.common.base.Strings;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ly.secret.android.AppSessionListener;
import ly.secret.android.Constants;
import ly.secret.android.china.R;
import ly.secret.android.imageloading.loader.model.SecretModelLoader;
import ly.secret.android.imagepro.ImageResizer;
import ly.secret.android.model.ClientLocation;
import ly.secret.android.model.Face;
import ly.secret.android.model.Image;
import ly.secret.android.model.Mask;
import ly.secret.android.model.PendingSecretPost;
import ly.secret.android.model.PendingSecretPost$ImageType;
import ly.secret.android.model.SecretCache;
import ly.secret.android.model.SecretCacheUpdatesListener;
import ly.secret.android.model.Swatch;
import ly.secret.android.ui.compose.ImageSearchAdapter;
import ly.secret.android.ui.crop.CropImage;
import ly.secret.android.ui.feed.ImageEffects;
import ly.secret.android.ui.widget.AdvancedTextView;
import ly.secret.android.ui.widget.BasicTextWatcher;
import ly.secret.android.ui.widget.ChoiceDialogHelper;
import ly.secret.android.ui.widget.CustomChoiceDialogFragment;
import ly.secret.android.ui.widget.CustomDialogFragment;
import ly.secret.android.ui.widget.TextWatcherHelper;
import ly.secret.android.ui.widget.Typefaces;
import ly.secret.android.net.SecretSoul;
import ly.secret.android.utils.FileUtils;
import ly.secret.android.utils.ImgUtil;
import ly.secret.android.utils.KeyboardUtils;
import ly.secret.android.utils.LocManager;
import ly.secret.android.utils.Log;
import ly.secret.android.utils.MixPanel;
import ly.secret.android.utils.S;
import ly.secret.android.utils.SecretAnimUtil;
import ly.secret.android.utils.SizeUtils;
import ly.secret.android.utils.Util;

/**
 * The activity is its own TextWatcher, but it is registered on the message field only when den
 * preferences exist, so onTextChanged runs only then; it is also the OnClickListener shared by
 * most buttons.
 */
public class PostActivity extends AbstractSecretActivity implements
		TextWatcher, View.OnClickListener {

	/**
	 * Coordinates of the last ACTION_DOWN. Every MOVE and UP delta is measured from them, so a
	 * drag is measured from where it started, not from the previous move.
	 */
	private float downX;
	private float downY;
	EditText messageEdit;
	ImageView backgroundView;
	ImageView addPhotoButton;
	ImageView removePhotoButton;
	ImageView shuffleButton;
	ImageView addPollButton;
	ImageView imageSearchButton;
	private ImageView closeButton;
	private TextView toastView;
	TextView postButton;
	private TextView denView;
	private TextView friendsView;
	/**
	 * Static and filled once by the initializer below. colorIndex holds a position in this list
	 * and analytics reports it as Color, so reordering entries changes both the swipe order and
	 * what reported indexes mean. Index 0 is special elsewhere: no texture stepping, the DARK
	 * theme, flat drawing and no rendered file on send.
	 */
	public static ArrayList<Swatch> swatches = new ArrayList<Swatch>();
	/**
	 * maskIndex holds a position in this list and analytics reports it as Texture; each mask's
	 * text also goes into the client image URL and the saved file name, so renaming one changes
	 * both.
	 */
	public static ArrayList<Mask> masks;

	/**
	 * The unedited photo. applySwipe always starts blur or brightness from this bitmap, so a new
	 * adjustment replaces the old one rather than stacking on it. It is null while no photo is
	 * chosen.
	 */
	Bitmap backgroundBitmap;

	/**
	 * The screen width in pixels is also the full range of both photo swipe offsets, and the
	 * square layout uses it as its height.
	 */
	private int screenWidthPx;
	int screenHeightPx;
	private int screenWidthDp;

	String takePhotoLabel;
	String chooseLibraryLabel;
	String removePhotoLabel;
	private String selectLabel;
	private String selectPhotoLabel;

	GridView imageGrid;
	ImageSearchAdapter imageSearchAdapter;
	EditText searchBox;

	View searchProgress;
	View searchDivider;
	ImageButton clearSearchButton;

	/**
	 * Uses overshoot clamping, so the spring value stays between its start and end values.
	 * onSpringAtRest checks whether the value is exactly 1.
	 */
	private Spring bounceSpring;
	/**
	 * When true, Back closes the image search instead of leaving the screen.
	 */
	private boolean searchActive;
	private InputMethodManager inputMethodManager;

	/**
	 * Set when the warning check returns HTTP 200. From then on, text edits and photo removal set
	 * editedAfterWarning. All four warning fields are sent with every send and exit analytics
	 * event.
	 */
	boolean warningShown;
	String segmentId;
	private boolean editedAfterWarning;
	boolean confirmedWarning;

	/**
	 * Built in onCreate and filled step by step: den flag, image flags and type, faces, client
	 * image URL, message, location and rendered image URI.
	 */
	PendingSecretPost pendingPost;
	private Uri cameraUri;
	/**
	 * Scratch file shared by camera output, the gallery copy and the crop input. clearTempFile
	 * replaces it before each pick, onSaveInstanceState keeps it across recreation, and onDestroy
	 * deletes it.
	 */
	private File tempImageFile;
	private SharedPreferences prefs;

	/**
	 * Text that, once it appears in the message, switches the post to the den.
	 */
	private String denTag;

	PostActivity.DenType denType;

	private View densSelector;

	/**
	 * Colours for the selected and unselected den labels. applyTheme sets them and selectDen or
	 * selectFriends applies them.
	 */
	private int selectedDenColor;
	private int unselectedDenColor;

	/**
	 * The current photo adjustment in pixels, each clamped to [0, screenWidthPx]. applySwipe maps
	 * blurOffset to a radius of 0..24 and dimOffset to a brightness of 1..0.
	 */
	private float blurOffset;
	private float dimOffset;

	/**
	 * The axis chosen by the first MOVE that leaves the 4 px dead zone. It is cleared on UP, so
	 * one gesture adjusts only blur or only brightness.
	 */
	private PostActivity.Direction swipeDirection;

	View warningProgressView;

	/**
	 * Set by any MOVE and cleared on UP. On UP with a photo, it separates a drag, which keeps its
	 * offsets, from a tap, which returns false and opens the keyboard.
	 */
	private boolean touchMoved;

	private boolean enablePolls;
	private boolean disableCamera;
	private boolean disableGallery;
	private final Matrix transformMatrix = new Matrix();

	/**
	 * Position in swatches; 0 selects the plain first swatch, where textures are not stepped.
	 */
	int colorIndex = 0;
	int maskIndex = 0;

	/**
	 * The last values applied by applySwipe, sent rounded in the send event. The starting values
	 * are reported only if no adjustment was ever applied.
	 */
	private float blurAmount = 0.0001f;
	private float brightnessAmount = 0.8f;

	/**
	 * -1 means no layout pass has run yet. The first onGlobalLayout stores its height difference
	 * here as the baseline with the keyboard hidden.
	 */
	int initialHeightDiff = -1;
	int initialCameraTranslationY = -1;
	private String prefillText = null;

	/**
	 * Offsets kept from earlier drags, so a new drag continues from the current blur or dim.
	 * accumulatedDimY holds dimOffset negated because the MOVE handler negates it again.
	 */
	private float accumulatedBlurX = 0;
	private float accumulatedDimY = 0;

    /**
     * Runs postTimeoutTask on the main thread; PostActivitySessionListener removes that task when
     * the warning answer arrives.
     */
    Handler uiHandler = new Handler();
	/**
	 * True from uploadPost until the warning answer or the timeout. onClick ignores every click
	 * while it is set.
	 */
	boolean posting = false;

	/**
	 * DARK is used with the plain first swatch or no colour, LIGHT with coloured backgrounds, and
	 * PHOTO once a photo is shown. Each theme sets text, icon and den label colours.
	 */
	private enum Theme {
		DARK, LIGHT, PHOTO
	}

	public enum DenType {
		Den, Friends
	}

	/**
	 * NOSWIPE asks applySwipe to redraw without stepping any index; with a photo it applies the
	 * default look (no blur, brightness 0.8).
	 */
	private enum Direction {
		UP, DOWN, LEFT, RIGHT, NOSWIPE
	}

	/**
	 * Decides the caption applySwipe shows afterwards: the colour name, the texture name, or
	 * nothing for SHUFFLE.
	 */
	private enum BackgroundChange {
		COLOR, SHUFFLE, BACKGROUND
	}

	private final BaseSpringSystem springSystem = SpringSystem.create();
	private final ImageSearchBounceSpringListener bounceListener = new ImageSearchBounceSpringListener(
			this);

	/**
	 * Starts an image search from the search box's Done key.
	 */
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				// Clears old results and shows the progress bar and divider before the request.
				// CacheUpdatesListener hides them when images arrive; onImageSearchResponse hides
				// the progress bar on a non-200 status.
				SecretCache.clearImages();
				imageSearchAdapter.notifyDataSetChanged();
				imageGrid.setSelection(0);
				searchProgress.setVisibility(View.VISIBLE);
				searchDivider.setVisibility(View.VISIBLE);
				session.searchImages(null, v.getEditableText().toString());
			}
			// Returning false leaves the action unconsumed, so the system's default Done handling
			// still runs.
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The configuration flags are read once here. openAddPhotoMenu and onClick check them, and
		// both flags set hides the add-photo button below.
		enablePolls = Constants.config.EnablePolls;
		disableCamera = Constants.config.DisableCamera;
		disableGallery = Constants.config.DisableGallery;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		pendingPost = new PendingSecretPost();
		// The client id names the pending post in the feed until the server's answer.
		pendingPost.generateClientId();

		// Each extra may be absent. A null colour or texture name just skips that part of
		// applyBackground, and a null prefill keeps the hint.
		Bundle bundle = getIntent().getExtras();
		String colorName = null;
		String textureName = null;
		if (bundle != null) {
			colorName = bundle.getString("compose-color-name");
			prefillText = bundle.getString("compose-text-prefill");
			textureName = bundle.getString("compose-texture-name");
		}
		backgroundBitmap = null;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidthPx = metrics.widthPixels;
		screenHeightPx = metrics.heightPixels;
		// The width in dp feeds the font scaling below; for example, 1080 px at density 3 gives
		// 360 dp.
		screenWidthDp = Math.round(screenWidthPx / metrics.density);
		setContentView(R.layout.activity_post_poll);
		setupWhoSeeLink();

		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.postLayout);
		final View rootView = findViewById(R.id.post_root_view);
		// The layout and the text field are both made square at the screen width, matching the 1:1
		// crop in startCrop.
		layout.getLayoutParams().height = metrics.widthPixels;

		messageEdit = (EditText) findViewById(R.id.postMessage);

		messageEdit.getLayoutParams().height = metrics.widthPixels;
		messageEdit.setTypeface(Typefaces.get(this,
				"fonts/WhitneyCondensed-Medium.otf"));

		int defaultFontSize = getResources().getInteger(
				R.integer.post_font_size);
		messageEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				SizeUtils.scaleToScreenWidth(defaultFontSize, screenWidthDp));

		if (!Strings.isNullOrEmpty(prefillText)) {
			messageEdit.setText(prefillText);
		}

		backgroundView = (ImageView) findViewById(R.id.post_background);
		backgroundView.setImageDrawable(new ColorDrawable(Color.WHITE));
		addPhotoButton = (ImageView) findViewById(R.id.addPostPhoto);
		if (disableCamera && disableGallery) {
			addPhotoButton.setVisibility(View.GONE);
		} 
		removePhotoButton = (ImageView) findViewById(R.id.remove_photo);
		removePhotoButton.setOnClickListener(this);
		closeButton = (ImageView) findViewById(R.id.close_icon);
		shuffleButton = (ImageView) findViewById(R.id.shuffleBackground);
		addPollButton = (ImageView) findViewById(R.id.add_poll);
		imageSearchButton = (ImageView) findViewById(R.id.image_search_button);

		// The poll button is always hidden, even though applyTheme still tints it.
		addPollButton.setVisibility(View.GONE);
		postButton = (AdvancedTextView) findViewById(R.id.post_button);

		toastView = (TextView) findViewById(R.id.toast_message);
		// The toast starts fully transparent; showToast makes it opaque and then fades it.
		SecretAnimUtil.setAlpha(toastView, 0);

		// Stays hidden until the message has text; the watcher in bindTouchAndFocusListeners shows
		// it.
		postButton.setVisibility(View.GONE);

		warningProgressView = findViewById(R.id.post_warning_progress);

		denView = (TextView) findViewById(R.id.den);
		denView.setOnClickListener(this);

		friendsView = (TextView) findViewById(R.id.friends);
		friendsView.setOnClickListener(this);

		// Set before applyTheme, which reads denType and recolours the den labels through
		// selectFriends or selectDen.
		denType = DenType.Friends;

		applyTheme(Theme.DARK);

		// Dens
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String denName = sharedPreferences.getString("pref_den_name", null);
		denTag = sharedPreferences.getString("pref_den_tag", null);
		densSelector = findViewById(R.id.dens_selector);
		// The den choice is offered only when both name and tag are stored. The activity is
		// registered as a text watcher only in that case, so onTextChanged never runs with an
		// empty denTag.
		if (TextUtils.isEmpty(denName) || TextUtils.isEmpty(denTag)) {
			densSelector.setVisibility(View.GONE);
		} else {
			densSelector.setVisibility(View.VISIBLE);
			messageEdit.addTextChangedListener(this);

			denView.setText(denName);

			selectFriends();

		}

		imageGrid = (GridView) findViewById(R.id.images_grid);
		searchBox = (EditText) findViewById(R.id.search_box);
		searchBox.setImeActionLabel(
				getString(R.string.image_search_keyboard_label),
				EditorInfo.IME_ACTION_DONE);

		searchBox.setOnEditorActionListener(editorActionListener);

		imageSearchAdapter = new ImageSearchAdapter(this);
		imageGrid.setAdapter(imageSearchAdapter);
		bounceSpring = springSystem.createSpring();
		bounceSpring.setOvershootClampingEnabled(true);

		searchProgress = findViewById(R.id.image_search_progressbar);
		searchDivider = findViewById(R.id.horizontal_divider);

		clearSearchButton = (ImageButton) findViewById(R.id.clear_image_search_text);
		clearSearchButton.setOnClickListener(this);

		// Shows the clear button and the active search icon only while the box has text.
		searchBox.addTextChangedListener(new TextWatcherHelper() {
			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(searchBox.getText())) {
					clearSearchButton.setVisibility(View.GONE);
					searchBox.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(
									R.drawable.ic_search_gray), null, null,
							null);
				} else {
					clearSearchButton.setVisibility(View.VISIBLE);
					searchBox.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_search),
							null, null, null);
				}
			}
		});

		clearSearchButton.setVisibility(View.GONE);

		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Loads the tapped result as the background through loadSearchImage, the same path
				// as a result's own click in onClick.
				loadSearchImage((Image) imageSearchAdapter.getItem(position));
				MixPanel.getInstance(PostActivity.this).track("Image Search Photo Selected");
			}
		});

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Detects the soft keyboard from layout changes and moves the five bottom buttons with it.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						rootView.getWindowVisibleDisplayFrame(r);
						// The part of the root view's height that lies outside the visible window
						// frame. It grows when the keyboard takes screen space.
						int heightDiff = rootView.getRootView().getHeight()
								- (r.bottom - r.top);

						Log.d("POST", String.format("Decl height: %d Visible: %d", rootView
								.getRootView().getHeight(), (r.bottom - r.top)));
						
						// The first pass records the baseline, so status or navigation bars are
						// not mistaken for a keyboard.
						if (initialHeightDiff < 0) {
							initialHeightDiff = heightDiff;
							initialCameraTranslationY = (int) ViewHelper
									.getTranslationY(shuffleButton);
						}
						Log.d("POST",
								String.format(
										"Attempting to detect soft keyboard, heightDiff: %d mInitialHeightDiff: %d initialCameraTY: %d",
										heightDiff, initialHeightDiff,
										initialCameraTranslationY));
						// Any difference from the baseline counts as the keyboard being shown. The
						// buttons move by the gap between the visible frame and the square layout
						// plus the shuffle button's bottom margin; for example, a frame 1120 tall,
						// a layout 1080 tall and a 20 px margin move each button by 60 px over 300
						// ms.
						if (heightDiff != initialHeightDiff) {
							Rect layoutFrame = new Rect();
							layout.getWindowVisibleDisplayFrame(layoutFrame);

							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) shuffleButton
									.getLayoutParams();
							int margin = (layoutFrame.bottom - layoutFrame.top - layout
									.getHeight());
							float keyboardHeightFromTop = margin
									+ lp.bottomMargin;
							ViewPropertyAnimator.animate(addPhotoButton)
									.translationY(keyboardHeightFromTop).setDuration(300).start();
							ViewPropertyAnimator.animate(shuffleButton)
									.translationY(keyboardHeightFromTop).setDuration(300).start();
							ViewPropertyAnimator.animate(addPollButton)
									.translationY(keyboardHeightFromTop).setDuration(300).start();
							ViewPropertyAnimator.animate(imageSearchButton)
									.translationY(keyboardHeightFromTop).setDuration(300).start();
							ViewPropertyAnimator.animate(removePhotoButton)
									.translationY(keyboardHeightFromTop).setDuration(300).start();
						} else {

							// Back at the baseline height, every button slides back to no
							// translation.
							ViewPropertyAnimator.animate(addPhotoButton).translationY(0).setDuration(300)
									.start();
							ViewPropertyAnimator.animate(shuffleButton).translationY(0).setDuration(300)
									.start();
							ViewPropertyAnimator.animate(addPollButton).translationY(0).setDuration(300)
									.start();
							ViewPropertyAnimator.animate(imageSearchButton).translationY(0)
									.setDuration(300).start();
							ViewPropertyAnimator.animate(removePhotoButton).translationY(0)
									.setDuration(300).start();
						}
					}
				});

		// Must run after every view above has been found, because it attaches listeners and tints
		// to them.
		bindTouchAndFocusListeners();

		// Draws any colour or texture named in the extras; shuffleBackground at the end of
		// onCreate then redraws with a random swatch and texture.
		applyBackground(colorName, textureName);

		if (!Strings.isNullOrEmpty(prefillText)) {
			messageEdit.requestFocus();
		}

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackComposeExit();
				PostActivity.this.onBackPressed();
			}
		});

		showColorTip();

		// Restores the scratch file, since the activity can be recreated while the camera or
		// gallery is open and onActivityResult still needs it.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("saved_state_file")) {
			tempImageFile = (File) savedInstanceState
					.getSerializable("saved_state_file");
		}

		// Receives the post warning answer and the image search status for this screen.
		sessionListener = new PostActivitySessionListener(this);
		// These label strings are kept because showPhotoDialog compares the chosen option against
		// them to decide what to do.
		takePhotoLabel = S.getInstance(this).getString(R.string.take_photo);
		chooseLibraryLabel = S.getInstance(this).getString(R.string.choose_from_library);
		removePhotoLabel = S.getInstance(this).getString(R.string.remove_photo);
		selectLabel = S.getInstance(this).getString(R.string.select);
		selectPhotoLabel = S.getInstance(this).getString(R.string.select_photo);

		cacheUpdatesListener = new CacheUpdatesListener(this);
        // Runs last, so the random background replaces whatever applyBackground drew from the
        // extras.
        shuffleBackground();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Attaches the bounce listener each time the screen resumes.
		bounceSpring.addListener(bounceListener);
	}

	private void showColorTip() {
		// Each tip is shown only once: the preference flag is written as soon as the tip starts.
		// The tips differ only in their key, text and start delay.
		boolean shownBefore = prefs.getBoolean("pref_tip_color", false);
		if (!shownBefore) {
			showToast(S.getInstance(this).getString(R.string.COMPOSE_TIP_COLOR), 4000, 700);
			Editor editor = prefs.edit();
			editor.putBoolean("pref_tip_color", true).apply();
		}
	}

	private void showTextureTip() {
		boolean shownBefore = prefs.getBoolean("pref_tip_texture", false);
		if (!shownBefore) {
			showToast(S.getInstance(this).getString(R.string.COMPOSE_TIP_TEXTURE), 4000, 3000);
			Editor editor = prefs.edit();
			editor.putBoolean("pref_tip_texture", true).apply();
		}
	}

	private void showBlurTip() {
		boolean shownBefore = prefs.getBoolean("pref_tip_blur", false);
		if (!shownBefore) {
			showToast(S.getInstance(this).getString(R.string.COMPOSE_TIP_BLUR), 4000, 400);
			Editor editor = prefs.edit();
			editor.putBoolean("pref_tip_blur", true).apply();
		}
	}

	static {
		swatches.add(new Swatch("Vanilla", "#FFFFFF"));
		swatches.add(new Swatch("Cobalt", "#4A5083"));
		swatches.add(new Swatch("Skyfall", "#4790CD"));
		swatches.add(new Swatch("Aquamarine", "#5093A1"));
		swatches.add(new Swatch("Olive", "#959F45"));
		swatches.add(new Swatch("Cash", "#536C2E"));
		swatches.add(new Swatch("EmeraldSea", "#009586"));
		swatches.add(new Swatch("Hopscotch", "#AE80C4"));
		swatches.add(new Swatch("Lavender", "#7950A1"));
		swatches.add(new Swatch("Burst", "#DF780A"));
		swatches.add(new Swatch("Cupid", "#AF3031"));
		swatches.add(new Swatch("Peony", "#E66177"));
		swatches.add(new Swatch("Midnight", "#34302B"));
	}

	static {
		Mask simpleMask;

		// Plain has resource 0, which the drawing methods treat as no texture and replace with a
		// blank overlay.
		masks = new ArrayList<Mask>();

		simpleMask = new Mask("Plain", 0);
		masks.add(simpleMask);
		simpleMask = new Mask("Glow", R.drawable.mask_orbs);
		masks.add(simpleMask);
		simpleMask = new Mask("Denim", R.drawable.mask_fabric);
		masks.add(simpleMask);
		simpleMask = new Mask("Dream", R.drawable.mask_ethereal);
		masks.add(simpleMask);
		simpleMask = new Mask("Grime", R.drawable.mask_grime);
		masks.add(simpleMask);
		simpleMask = new Mask("Tweed", R.drawable.mask_tweed);
		masks.add(simpleMask);
		simpleMask = new Mask("Metal", R.drawable.mask_metallic);
		masks.add(simpleMask);
		simpleMask = new Mask("Distressed", R.drawable.mask_metal);
		masks.add(simpleMask);
		simpleMask = new Mask("Twilight", R.drawable.mask_twilight);
		masks.add(simpleMask);
		simpleMask = new Mask("Haze", R.drawable.mask_smoke);
		masks.add(simpleMask);
		simpleMask = new Mask("Disco", R.drawable.mask_techno);
		masks.add(simpleMask);
		simpleMask = new Mask("Timber", R.drawable.mask_wood);
		masks.add(simpleMask);
		simpleMask = new Mask("Carbon", R.drawable.mask_carbon);
		masks.add(simpleMask);
		simpleMask = new Mask("Concrete", R.drawable.mask_concrete);
		masks.add(simpleMask);
	}

	/**
	 * Matches the names from the launch extras against the swatch and mask text without regard to
	 * case.
	 */
	private void applyBackground(String colorName, String maskName) {
		boolean needsColour = false;
		boolean needsMask = false;
		Swatch selectedSwatch = null;
		if (!Strings.isNullOrEmpty(colorName)) {
			needsColour = true;
		}
		// An unknown colour name leaves selectedSwatch null and the white background in place;
		// colorIndex changes only on a match.
		if (needsColour) {
			int index = 0;
			for (Swatch swatch : swatches) {
				if (colorName.equalsIgnoreCase(swatch.text)) {
					colorIndex = index;
					selectedSwatch = swatch;
					break;
				}
				index++;
			}
			if (selectedSwatch != null) {
				backgroundView.setImageDrawable(new ColorDrawable(Color
						.parseColor(selectedSwatch.color)));
			}
		}
		if (!Strings.isNullOrEmpty(maskName)) {
			needsMask = true;
		}
		// The theme depends on whether names were given, not on whether they matched, so an
		// unknown name still selects LIGHT.
		if (!needsColour && !needsMask) {
			applyTheme(Theme.DARK);
		} else {
			applyTheme(Theme.LIGHT);
		}
		if (needsMask) {
			Mask selectedMask = null;
			for (Mask mask : masks) {
				if (maskName.equalsIgnoreCase(mask.text)) {
					selectedMask = mask;
					break;
				}
			}
			// selectedSwatch is set only when a colour name was given, so the flat argument here
			// works out to false and the texture is overlaid on the colour.
			if (selectedSwatch != null && selectedMask != null) {
				renderBackground(selectedSwatch.color, selectedMask.position, (needsColour == false) ? true : false);
			} else if (selectedMask != null) {
				backgroundView.setImageDrawable(getResources().getDrawable(
						selectedMask.position));
			}
		}
	}

	/**
	 * Connects the message field to the swipe handling in onTouchEvent, so the square acts both as
	 * a swipe surface and as a text field.
	 */
	private void bindTouchAndFocusListeners() {
		this.messageEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean res = true;
				int action = event.getAction();
				// Non-move events go to the activity's onTouchEvent. Its result decides whether
				// the touch was a tap: false from an UP opens the editor below.
				if (action != MotionEvent.ACTION_MOVE) {
					res = onTouchEvent(event);
				} else if (messageEdit.isFocused()) {
					messageEdit.requestFocus();

					onTouchEvent(event);
				} else {
					// While not editing, the field is made unfocusable so a drag across the text
					// does not give it focus; the drag still reaches onTouchEvent as a swipe.
					messageEdit.setFocusableInTouchMode(false);
					messageEdit.setFocusable(false);

					onTouchEvent(event);
				}

				// Enable editing if a simple tap was detected.
				if (!res && v.getId() == messageEdit.getId()) {
					// Send fake DOWN event to the view so that it gets
					// processed by the default onTouchEvent implementation.
					MotionEvent newEvent = MotionEvent.obtain(event);
					// onTouchEvent returned true for the real DOWN, so the field never received
					// one; the copied event is turned into a DOWN to stand in for it.
					newEvent.setAction(MotionEvent.ACTION_DOWN);
					messageEdit.onTouchEvent(newEvent);

					// Set the requested focus.
					messageEdit.setFocusableInTouchMode(true);
					messageEdit.setFocusable(true);
					messageEdit.requestFocus();

					// Open the keyboard.
					KeyboardUtils.forceShowKeyboard(messageEdit);
				}
				// res stays true for every MOVE and DOWN, so only an UP under the 5 px tap
				// threshold, or an UP over a photo with no move, opens the keyboard.
				return res;
			}
		});

		this.messageEdit.addTextChangedListener(new BasicTextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {

				// Show the post button only while there is text.
				if (postButton != null) {
					if (editable.length() > 0) {
						postButton.setVisibility(View.VISIBLE);
						ViewPropertyAnimator.animate(postButton).alpha(1);
					} else {
						postButton.setVisibility(View.GONE);
						ViewPropertyAnimator.animate(postButton).alpha(0);
					}
				}
			}
		});

		this.messageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint is cleared on the first focus change and never restored.
				messageEdit.setHint("");
			}
		});

		// Same tints as the DARK theme, applied again after applyTheme ran in onCreate.
		this.addPhotoButton.setColorFilter(Color.parseColor("#DDDDDD"));
		this.closeButton.setColorFilter(Color.parseColor("#999999"));
		this.shuffleButton.setColorFilter(Color.parseColor("#DDDDDD"));
		this.imageSearchButton.setColorFilter(Color.parseColor("#DDDDDD"));

		this.addPhotoButton.setOnClickListener(this);
		this.postButton.setOnClickListener(this);
		this.shuffleButton.setOnClickListener(this);
		this.imageSearchButton.setOnClickListener(this);

		// Starts with the field unfocused, so the keyboard does not open until a tap.
		if (this.messageEdit.isFocused()) {
			this.messageEdit.clearFocus();
		}
	}

	/**
	 * Picks a swatch and a texture index with Util.randomInRange over 0 to size-1 and redraws
	 * through applySwipe with NOSWIPE. The shuffle button is hidden whenever a photo is shown.
	 */
	private void shuffleBackground() {
		this.colorIndex = Util.randomInRange(0, PostActivity.swatches.size() - 1);
		this.maskIndex = Util.randomInRange(0, PostActivity.masks.size() - 1);

		applySwipe(Direction.NOSWIPE, 0f, 0f);
	}

	private void addPollPlaceholder() {
	}

	private void setupWhoSeeLink() {
		TextView linkTextView = (TextView) findViewById(R.id.who_will_see_this);
		linkTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int messageId;
				// A null denType counts as friends, so the general privacy message is shown.
				if (denType == null || denType == DenType.Friends) {
					messageId = R.string.compose_tip_privacy_message;
				} else {
					messageId = R.string.compose_tip_privacy_message_den;
				}

				FragmentManager fm = getSupportFragmentManager();
				CustomDialogFragment
						.newInstance(PostActivity.this, R.string.compose_tip_privacy_title,
								messageId)
						.show(fm, "dialog");

				MixPanel.getInstance(PostActivity.this).trackWithProperty("Learn more", "Topic",
						"Who can see my thought");
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		MixPanel.getInstance(this).track("Compose Loaded");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void trackSendPressed() {
		HashMap<String, Object> map = new HashMap<String, Object>();

		if (pendingPost.getImageSelected()) {
			// Math.round turns the floats into whole numbers; for example, a blur of 6.4 is sent
			// as 6 and a brightness of 0.8 as 1.
			map.put("Blur", Math.round(blurAmount));
			map.put("Brightness", Math.round(brightnessAmount));
		} else {
			// Without a photo, the swatch and texture list positions are sent instead of blur and
			// brightness.
			map.put("Color", this.colorIndex);
			map.put("Texture", this.maskIndex);
		}

		putAnalyticsState(map);

		MixPanel.getInstance(this).trackWithProperties("Compose Pressed Send", map);
	}

	final void trackComposeExit() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		putAnalyticsState(map);

		MixPanel.getInstance(this).trackWithProperties("Compose Exit", map);
	}

	/**
	 * Shared by the send and exit events, so both carry the same warning fields.
	 */
	private void putAnalyticsState(HashMap<String, Object> map) {
		map.put("WarningShown", warningShown);
		map.put("SegmentId", segmentId);
		map.put("EditedAfterWarning", editedAfterWarning);
		map.put("ConfirmedWarning", confirmedWarning);
	}

	/**
	 * Copies the message into the post, renders the background to a file when one is needed,
	 * attaches the location, and then starts the warning check.
	 */
	private void submitPost() {
		trackSendPressed();
		pendingPost.setMessage(messageEdit.getText().toString());

		Bitmap bm = null;
		// The plain first swatch with no photo writes nothing. bm stays null, so uploadPost skips
		// face detection and the post keeps only its client image URL.
		if (needsRenderedBackground()) {
			FileOutputStream out;
			try {
				File f = Util.createTempImageFile(this);
				out = new FileOutputStream(f);

				// With a photo this is the blurred or dimmed bitmap on screen, not
				// backgroundBitmap. With a generated colour it is the bitmap drawn by applySwipe.
				bm = drawableToBitmap(backgroundView.getDrawable());

				// Quality 100 is the highest JPEG setting. The file URI is attached to the post
				// only if compressing and closing succeed.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				Uri imageUri = Uri.parse(f.toURI().getPath());
				pendingPost.setPendingUri(imageUri);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Set location
		ClientLocation loc = LocManager.getInstance(this).getLocation(false);
		// Latitude and longitude are stored separately as well as inside the location object.
		pendingPost.setLat(loc.Latitude);
		pendingPost.setLng(loc.Longitude);
		pendingPost.setLocation(loc);

		uploadPost(bm);
	}

	/**
	 * A BitmapDrawable returns its own bitmap, which is not copied. Any other drawable, such as
	 * the initial white ColorDrawable, is drawn into a new bitmap of Constants.imageWidth by
	 * Constants.imageHeight.
	 */
	public static Bitmap drawableToBitmap(final Drawable drawable) {

		final Bitmap bitmap;

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(Constants.imageWidth, Constants.imageHeight,
					Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}

	/**
	 * Reached from the warning answer, the confirmed warning dialog or the five second timeout.
	 */
	final void finishWithResult() {
		Log.d("PostActivity","!!!" + pendingPost.getClientImageCdnUrl());
		Intent intent = new Intent();
		intent.putExtra("extra_pending", (Parcelable) pendingPost);
		intent.putExtra("system_url", pendingPost.getClientImageCdnUrl());
		// The caller receives the pending post together with its client image URL.
		setResult(RESULT_OK, intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		PostActivity.this.finish();
	}

	/**
	 * Marks the screen as posting, attaches detected faces when a camera or gallery photo is sent,
	 * and starts the warning check with a fallback timeout.
	 */
	private void uploadPost(Bitmap bitmap) {

		posting = true;

		// Face detection is skipped when there is no rendered bitmap, when no image type is set,
		// or for search images, whose faces were already set empty.
		if (bitmap == null
				|| pendingPost.getImageTypeString() == null
				|| pendingPost.getImageTypeString().equals(
						PendingSecretPost$ImageType.ImageTypeSearch.getTypeName())) {
			session.checkPostWarning(pendingPost);
		} else {
			// android.media.FaceDetector only accepts RGB_565 bitmaps, so a converted copy is
			// searched.
			Bitmap rgb565Image = bitmap.copy(Bitmap.Config.RGB_565, true);
			// Finds at most four faces. Array slots beyond the faces found stay null and are
			// skipped below.
			FaceDetector faceDetector = new FaceDetector(rgb565Image.getWidth(),
					rgb565Image.getHeight(), 4);
			FaceDetector.Face[] facesFound = new FaceDetector.Face[4];
			faceDetector.findFaces(rgb565Image, facesFound);

			List<Face> facesList = new ArrayList<Face>();
			for (FaceDetector.Face nextFace : facesFound) {
				if (nextFace != null) {
					Face newFace = new Face();
					newFace.Confidence = nextFace.confidence();
					newFace.Width = nextFace.eyesDistance();
					PointF midpoint = new PointF();
					nextFace.getMidPoint(midpoint);
					newFace.XMidpoint = midpoint.x;
					newFace.YMidpoint = midpoint.y;

					// The face detector doesn't tell us the height of the
					// detected face.
					// So we assume a square, fixed aspect ratio
					newFace.Height = newFace.Width;
					facesList.add(newFace);
				}
			}

			// The list is turned into an array because the post stores faces as an array. An empty
			// array means no faces were found.
			Face[] facesArray = new Face[facesList.size()];
			facesArray = facesList.toArray(facesArray);

			pendingPost.setFaces(facesArray);

			session.checkPostWarning(pendingPost);
		}

		// Replaces the post button with a progress view until the answer comes. The session
		// listener reverses both.
		warningProgressView.setVisibility(View.VISIBLE);
		postButton.setVisibility(View.GONE);
        // If no warning answer arrives within 5000 ms, postTimeoutTask finishes with the post
        // anyway.
        uiHandler.postDelayed(postTimeoutTask, 5000L);
	}

    /**
     * Clears posting and returns the post to the caller; the session listener removes this task
     * when its answer arrives first.
     */
    Runnable postTimeoutTask = new Runnable() {
        @Override
        public void run() {
            posting = false;
            finishWithResult();
        }
    };

	/**
	 * Swipes over a generated background step colour or texture when the finger lifts. Drags over
	 * a photo adjust blur or brightness live as the finger moves. false means a tap.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;

		case MotionEvent.ACTION_UP:
			float upX = event.getX();
			float upY = event.getY();
			float deltaX = upX - downX;
			float deltaY = upY - downY;
			// Under 5 px on both axes counts as a tap; for example, a movement of 3 px by −2 px
			// returns false and the message field opens for editing.
			if (Math.abs(deltaX) < 5 && Math.abs(deltaY) < 5) {
				return false;
			}
			Direction direction;
			// The larger axis wins; for example, deltaX −60 and deltaY 20 give LEFT.
			if (Math.abs(deltaX) > Math.abs(deltaY)) {
				if (deltaX > 0) {
					direction = Direction.RIGHT;
				} else {
					direction = Direction.LEFT;
				}
			} else {
				if (deltaY > 0) {
					direction = Direction.DOWN;
				} else {
					direction = Direction.UP;
				}
			}
			// Without a photo, the whole swipe takes effect only here, on release.
			if (!pendingPost.getImageSelected()) {
				applySwipe(direction, deltaX, deltaY);
				return true;
			} else if (touchMoved) {
				accumulatedBlurX = blurOffset;
				accumulatedDimY = -dimOffset;
			} else {
				// A photo with no movement counts as a tap, so the keyboard opens.
				return false;
			}
			swipeDirection = null;
			touchMoved = false;
			break;

		case MotionEvent.ACTION_MOVE:
			float moveX = event.getX();
			float moveY = event.getY();
			float dX = moveX - downX;
			float dY = moveY - downY;
			touchMoved = true;
			// Without a photo, moves are only recorded; the swipe is applied on UP.
			if (!pendingPost.getImageSelected()) {
				return true;
			}
			// The axis is chosen once per gesture, as soon as movement passes 4 px in either
			// direction.
			if (swipeDirection == null
					&& (dX > 4 || dY > 4 || dX < -4 || dY < -4)) {
				if (Math.abs(dX) > Math.abs(dY)) {
					if (dX > 0) {
						swipeDirection = Direction.RIGHT;
					} else {
						swipeDirection = Direction.LEFT;
					}
				} else {
					if (dY > 0) {
						swipeDirection = Direction.DOWN;
					} else {
						swipeDirection = Direction.UP;
					}
				}
			}
			if (swipeDirection == Direction.LEFT
					|| swipeDirection == Direction.RIGHT) {
				// For example, with a 1080 px screen and no earlier blur, dragging 270 px right
				// gives 270, shown as 25% and mapped by applySwipe to a radius of 6.
				blurOffset = accumulatedBlurX + dX;
				blurOffset = Math.max(0, Math.min(screenWidthPx, blurOffset));
				showCaption(S.getInstance(this).getString(R.string.compose_brush_blur_fmt,
						String.valueOf(Math.round(
								(blurOffset / screenWidthPx) * 100))));
				applySwipe(swipeDirection, blurOffset, dimOffset);
			} else if (swipeDirection == Direction.UP
					|| swipeDirection == Direction.DOWN) {
				// Negated so that dragging up increases the offset. For example, dY −540 on a 1080
				// px screen gives 540, shown as 50% and a brightness of 0.5; after release,
				// accumulatedDimY is −540, so a further drag with dY −108 gives 648.
				dimOffset = dY + accumulatedDimY;
				dimOffset *= -1;
				dimOffset = Math.max(0, Math.min(screenWidthPx, dimOffset));
				showCaption(S.getInstance(this).getString(
						R.string.compose_brush_dim_fmt,
						String.valueOf(Math.round(
								(dimOffset / screenWidthPx) * 100))));
				applySwipe(swipeDirection, blurOffset, dimOffset);
			}

			break;

		}
		return true;
	}

	private void showCaption(String text) {
		// Captions stay fully visible for 400 ms and then fade over 500 ms.
		showToast(text, 500, 400);
	}

	/**
	 * Makes the toast opaque at once, then fades it to transparent after startDelay ms over
	 * duration ms.
	 */
	private void showToast(String text, int duration, long startDelay) {
		toastView.setText(text);
		SecretAnimUtil.setAlpha(toastView, 1);
		ViewPropertyAnimator.animate(toastView).setStartDelay(startDelay)
				.setDuration(duration).alpha(0);
	}

	/**
	 * With a photo, dX and dY are the blur and dim offsets in pixels. Without a photo, only the
	 * direction matters and the index it steps is redrawn.
	 */
	private void applySwipe(Direction direction, Float dX, Float dY) {
		if (pendingPost.getImageSelected()) {
			Bitmap bitmap = backgroundBitmap;

			float blurRadius;
			float dim;
			if (direction == Direction.NOSWIPE) {
				blurRadius = 0;
				dim = 0.8f;
			} else {
				// Maps linearly, so on a 1080 px screen a blur offset of 540 becomes a radius of
				// 12 and a dim offset of 270 becomes a brightness of 0.75.
				blurRadius = (float) SpringUtil.mapValueFromRangeToRange(
						dX, 0, screenWidthPx, 0, 24);
				dim = (float) SpringUtil.mapValueFromRangeToRange(
						dY, 0, screenWidthPx, 1, 0);
			}
			// Sending reports these.
			blurAmount = blurRadius;
			brightnessAmount = dim;

			// For NOSWIPE both offsets are 0, so the brightness path runs with 0.8. That is within
			// adjustBrightness's [0.4, 1] clamp and is applied unchanged.
			if (dX > dY) {
				// The effect applied is chosen by comparing the two offsets, not by the swipe
				// direction; for example, blur 270 and dim 540 apply only the brightness.
				bitmap = blurBitmapLimited(bitmap, blurRadius);
			} else {
				bitmap = adjustBrightness(bitmap, dim);
			}

			// A null result leaves the previous image on screen.
			if (bitmap != null) {
				backgroundView
						.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
			}

		} else {
			BackgroundChange change = null;
			switch (direction) {
			case UP:
				// Vertical swipes change the texture only when the colour is not the first swatch;
				// that swatch is always drawn flat.
				if (colorIndex != 0) {
					maskIndex = (maskIndex >= masks.size() - 1) ? 0
							: maskIndex + 1;
				}
				change = BackgroundChange.BACKGROUND;
				break;
			case DOWN:
				if (colorIndex != 0) {
					maskIndex = (maskIndex <= 0) ? masks.size() - 1
							: maskIndex - 1;
				}
				change = BackgroundChange.BACKGROUND;
				break;
			case LEFT:
				// Wraps around the 13 swatches: LEFT from index 12 gives 0, and RIGHT from index 0
				// gives 12.
				colorIndex = (colorIndex >= swatches.size() - 1) ? 0
						: colorIndex + 1;
				change = BackgroundChange.COLOR;
				break;
			case RIGHT:
				colorIndex = (colorIndex <= 0) ? swatches.size() - 1
						: colorIndex - 1;
				change = BackgroundChange.COLOR;
				break;
			case NOSWIPE:
				change = BackgroundChange.SHUFFLE;
				break;
			}
			if (this.colorIndex > 0) {
				applyTheme(Theme.LIGHT);
			} else {
				applyTheme(Theme.DARK);
			}

			// Only the first swatch uses this colour string, so only it is drawn without a
			// texture.
			boolean flat = swatches.get(this.colorIndex).color
					.contentEquals("#FFFFFF");
			drawBackgroundAsync(swatches.get(this.colorIndex),
					masks.get(this.maskIndex), flat);
			// Built from the same swatch and mask names as the file saved by drawBackgroundAsync.
			// It is cleared once a photo is chosen.
			pendingPost.setClientImageCdnUrl(SecretSoul.getApiBaseUrl() + "/img/system_"
					+ swatches.get(this.colorIndex).text + "_"
					+ masks.get(this.maskIndex).text + ".jpg");

			switch (change) {
			case COLOR:
				// On the first colour change, the one-time texture tip replaces the colour
				// caption.
				if (!prefs.getBoolean("pref_tip_texture", false)) {
					showTextureTip();
				} else {
					showCaption(swatches.get(this.colorIndex).text);
				}
				break;
			case BACKGROUND:
				if (this.colorIndex > 0) {
					showCaption(masks.get(this.maskIndex).text);
				}
				break;
			}
		}
	}

	/**
	 * Used below HONEYCOMB_MR2. It draws at a quarter of the full image size and decodes textures
	 * with a 160 by 160 sample request. It writes no file.
	 */
	private void drawBackgroundBitmap(Swatch selectedSwatch,
			Mask selectedMask, boolean flat) {
		String color = selectedSwatch.color;
		int mask = selectedMask.position;

		final Bitmap bitmap = Bitmap.createBitmap(
                Constants.imageWidth / 4, Constants.imageHeight / 4,
                Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint();
		final Canvas canvas = new Canvas(bitmap);

		Bitmap maskBitmap;
		// Flat backgrounds are just the colour fill; the blank overlay drawn afterwards leaves it
		// unchanged.
		if (flat) {
			maskBitmap = Bitmap.createBitmap(Constants.imageWidth / 4,
                    Constants.imageHeight / 4, Bitmap.Config.ARGB_8888);
			paint.setColor(Color.parseColor(color));
			canvas.drawColor(Color.parseColor(color));
		} else {
			canvas.drawColor(Color.parseColor(color));

			if (mask != 0) {
				maskBitmap = ImageResizer.decodeSampledBitmapFromResource(getResources(), mask, 160,
						160, null).copy(Bitmap.Config.ARGB_8888, true);
				// Without OVERLAY mode the texture is drawn over the colour with the default
				// blending.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					paint.setXfermode(new PorterDuffXfermode(
							PorterDuff.Mode.OVERLAY));
				}
				paint.setFilterBitmap(true);
			} else {
				maskBitmap = Bitmap.createBitmap(Constants.imageWidth / 4,
                        Constants.imageHeight / 4, Bitmap.Config.ARGB_8888);
			}
		}

		drawScaled(canvas, maskBitmap, paint);

		BitmapDrawable drawable = new BitmapDrawable(getResources(),
				bitmap);
		backgroundView.setImageDrawable(drawable);
	}

	/**
	 * From HONEYCOMB_MR2 on, draws the colour and overlaid texture at full image size, shows the
	 * result, and saves a copy to the app's files directory on a background thread.
	 */
	private void drawBackgroundAsync(Swatch selectedSwatch, Mask selectedMask,
            boolean flat) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			drawBackgroundBitmap(selectedSwatch, selectedMask, flat);
			return;
		} else {
			String color = selectedSwatch.color;
			int mask = selectedMask.position;

			final Bitmap bitmap = Bitmap.createBitmap(Constants.imageWidth,
                    Constants.imageHeight, Bitmap.Config.ARGB_8888);
			final Paint paint = new Paint();
			final Canvas canvas = new Canvas(bitmap);

			Bitmap maskBitmap;
			if (flat) {
				maskBitmap = Bitmap.createBitmap(Constants.imageWidth,
                        Constants.imageHeight, Bitmap.Config.ARGB_8888);
				paint.setColor(Color.parseColor(color));
				canvas.drawColor(Color.parseColor(color));
			} else {
				canvas.drawColor(Color.parseColor(color));

				if (mask != 0) {
					// The texture resource must be a BitmapDrawable for this cast. It is copied as
					// a mutable ARGB_8888 bitmap before drawing.
					maskBitmap = ((BitmapDrawable) getResources().getDrawable(
							mask)).getBitmap().copy(Bitmap.Config.ARGB_8888,
							true);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.OVERLAY));
					}
					paint.setFilterBitmap(true);
				} else {
					maskBitmap = Bitmap.createBitmap(Constants.imageWidth,
                            Constants.imageHeight, Bitmap.Config.ARGB_8888);
				}
			}

			drawScaled(canvas, maskBitmap, paint);

			final BitmapDrawable drawable = new BitmapDrawable(getResources(),
					bitmap);
			backgroundView.setImageDrawable(drawable);

			// The save reads the same bitmap that is on screen; the drawing is finished before the
			// task starts.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// The file name uses the same swatch and mask names as the client image URL
					// set in applySwipe: those of the drawn background.
					ImgUtil.saveBitmap(drawable.getBitmap(),
							getFilesDir() + "/system_"
									+ selectedSwatch.text + "_"
									+ selectedMask.text + ".jpg");
					return null;
				}
			}.execute();
		}
	}

	/**
	 * Draws the same colour-plus-texture image as drawBackgroundAsync, but from a raw colour
	 * string and texture resource, and saves nothing. Below HONEYCOMB_MR2 it draws at a quarter of
	 * the size instead.
	 */
	public void renderBackground(String color, int mask, boolean flat) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			renderBackgroundLegacy(color, mask, flat);
			return;
		} else {
			final Bitmap bitmap = Bitmap.createBitmap(Constants.imageWidth,
                    Constants.imageHeight, Bitmap.Config.ARGB_8888);
			final Paint paint = new Paint();
			final Canvas canvas = new Canvas(bitmap);

			Bitmap maskBitmap;
			if (flat) {
				maskBitmap = Bitmap.createBitmap(Constants.imageWidth,
                        Constants.imageHeight, Bitmap.Config.ARGB_8888);
				paint.setColor(Color.parseColor(color));
				canvas.drawColor(Color.parseColor(color));
			} else {
				canvas.drawColor(Color.parseColor(color));

				if (mask != 0) {
					maskBitmap = ((BitmapDrawable) getResources().getDrawable(
							mask)).getBitmap().copy(Bitmap.Config.ARGB_8888,
							true);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.OVERLAY));
					}
					paint.setFilterBitmap(true);
				} else {
					maskBitmap = Bitmap.createBitmap(Constants.imageWidth,
                            Constants.imageHeight, Bitmap.Config.ARGB_8888);
				}
			}

			this.drawScaled(canvas, maskBitmap, paint);

			final BitmapDrawable drawable = new BitmapDrawable(getResources(),
					bitmap);
			backgroundView.setImageDrawable(drawable);
		}
	}

	/**
	 * The quarter-size drawing used by renderBackground below HONEYCOMB_MR2, with textures decoded
	 * through ImageResizer at a 160 by 160 request.
	 */
	public void renderBackgroundLegacy(String color, int mask, boolean flat) {
		final Bitmap bitmap = Bitmap.createBitmap(
                Constants.imageWidth / 4, Constants.imageHeight / 4,
                Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint();
		final Canvas canvas = new Canvas(bitmap);

		Bitmap maskBitmap;
		if (flat) {
			maskBitmap = Bitmap.createBitmap(Constants.imageWidth / 4,
                    Constants.imageHeight / 4, Bitmap.Config.ARGB_8888);
			paint.setColor(Color.parseColor(color));
			canvas.drawColor(Color.parseColor(color));
		} else {
			canvas.drawColor(Color.parseColor(color));

			if (mask != 0) {
				maskBitmap = ImageResizer.decodeSampledBitmapFromResource(getResources(), mask, 160, 160, null).copy(
						Bitmap.Config.ARGB_8888, true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					paint.setXfermode(new PorterDuffXfermode(
							PorterDuff.Mode.OVERLAY));
				}
				paint.setFilterBitmap(true);
			} else {
				maskBitmap = Bitmap.createBitmap(Constants.imageWidth / 4,
                        Constants.imageHeight / 4, Bitmap.Config.ARGB_8888);
			}
		}

		this.drawScaled(canvas, maskBitmap, paint);

		final BitmapDrawable drawable = new BitmapDrawable(getResources(),
				bitmap);
		backgroundView.setImageDrawable(drawable);
	}

	/**
	 * Scales the mask so it covers the canvas. For example, a 160 px texture drawn into a 640 px
	 * width scales by 4.
	 */
	private void drawScaled(Canvas canvas, Bitmap maskBitmap, Paint paint) {
		// The matrix is a shared field, so it is reset first and scales from earlier calls do not
		// build up.
		transformMatrix.reset();
		transformMatrix.preScale(
                (float) canvas.getWidth() / maskBitmap.getWidth(),
                (float) canvas.getHeight() / maskBitmap.getHeight());
		canvas.drawBitmap(maskBitmap, transformMatrix, paint);
	}

	/**
	 * true for any coloured swatch or any photo; only the first swatch without a photo needs no
	 * rendered file.
	 */
	private boolean needsRenderedBackground() {
		return (colorIndex == 0 ? pendingPost.getImageSelected() : true);
	}

	/**
	 * After recolouring, the current den selection is applied again, so the den labels take the
	 * new theme's colours.
	 */
	private void applyTheme(Theme theme) {
		switch (theme) {
		case DARK:
			int lightGray = Color.parseColor("#DDDDDD");
			int gray = Color.parseColor("#999999");
			int darkGray = Color.parseColor("#444444");

			messageEdit.setTextColor(darkGray);
			messageEdit.setHintTextColor(lightGray);

			addPhotoButton.setColorFilter(lightGray);
			addPollButton.setColorFilter(lightGray);
			imageSearchButton.setColorFilter(lightGray);
			shuffleButton.setColorFilter(lightGray);

			closeButton.setColorFilter(gray);
			postButton.setTextColor(gray);
			toastView.setBackgroundResource(R.drawable.background_grey_rounded);

			selectedDenColor = getResources().getColor(
					R.color.den_selected_color_dark_theme);
			unselectedDenColor = getResources().getColor(
					R.color.den_unselected_color_dark_theme);
			break;
		case LIGHT:

			messageEdit.setTextColor(Color.WHITE);
			messageEdit.setHintTextColor(Color.WHITE);

			addPhotoButton.setColorFilter(Color.WHITE);
			addPollButton.setColorFilter(Color.WHITE);
			shuffleButton.setColorFilter(Color.WHITE);
			imageSearchButton.setColorFilter(Color.WHITE);
			shuffleButton.setColorFilter(Color.WHITE);

			closeButton.setColorFilter(Color.WHITE);
			postButton.setTextColor(Color.WHITE);
			toastView
					.setBackgroundResource(R.drawable.background_light_grey_rounded);

			selectedDenColor = getResources().getColor(
					R.color.den_selected_color_light_theme);
			unselectedDenColor = getResources().getColor(
					R.color.den_unselected_color_light_theme);
			break;
		case PHOTO:

			messageEdit.setTextColor(Color.WHITE);
			messageEdit.setHintTextColor(Color.WHITE);

			addPhotoButton.setColorFilter(Color.WHITE);
			closeButton.setColorFilter(Color.WHITE);
			postButton.setTextColor(Color.WHITE);
			imageSearchButton.setColorFilter(Color.WHITE);
			shuffleButton.setColorFilter(Color.WHITE);

			addPollButton.setColorFilter(Color.WHITE);

			toastView
					.setBackgroundResource(R.drawable.background_light_grey_rounded);

			selectedDenColor = getResources().getColor(
					R.color.den_selected_color_light_theme);
			unselectedDenColor = getResources().getColor(
					R.color.den_unselected_color_light_theme);

			break;
		}
		// A null denType selects the den here, unlike the privacy link, which treats null as
		// friends.
		if (denType == DenType.Friends) {
			selectFriends();
		} else {
			selectDen();
		}
	}

	/**
	 * The brightness factor is clamped to [0.4, 1], so 0.2 becomes 0.4 and 1.3 becomes 1.
	 */
	public Bitmap adjustBrightness(Bitmap bitmap, float brightness) {
		float min = .4f;
		float max = 1f;
		float factor = brightness;
		if (factor < min) {
			factor = min;
		}
		if (factor > max) {
			factor = max;
		}
		return ImageEffects.getInstance(this).adjustBrightness(bitmap, factor);
	}

	/**
	 * Radii of zero or less become 0.001 and anything above 25 becomes 25; swipes reach at most
	 * 24, so the upper limit is not reached from applySwipe.
	 */
	Bitmap blurBitmapLimited(Bitmap bitmap, Float radius) {
		if (radius <= 0) {
			radius = 0.001F;
		}
		float blurRadius = radius;
		if (blurRadius > 25.0F) {
			blurRadius = 25.0F;
		}

		return ImageEffects.getInstance(this).blur(bitmap, blurRadius);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Clears focus so the keyboard does not come back with the returning screen.
		if (this.messageEdit.isFocused()) {
			this.messageEdit.clearFocus();
		}
		if (requestCode == 2
				&& resultCode == RESULT_CANCELED) {
			MixPanel.getInstance(this).track("Close Camera");
		}
		if (resultCode == RESULT_OK) {
			// Request 1 is the gallery picker. The picked content is copied into tempImageFile,
			// which clearTempFile must have set before the picker opened, and then cropped.
			if (requestCode == 1) {
				try {
					InputStream in = getContentResolver().openInputStream(
							data.getData());
					FileOutputStream out = new FileOutputStream(tempImageFile);

					Util.copyStream(in, out);

					out.close();
					in.close();

					startCrop();

				} catch (Exception e) {
					Log.e("PostActivity",
							"Elarror while creating temp file", e);
				}
			} else if (requestCode == 2) {
				// Request 2 is the camera. The photo was written to tempImageFile through
				// EXTRA_OUTPUT, so it goes straight to cropping.
				pendingPost
						.setImageType(PendingSecretPost$ImageType.ImageTypeCamera);
				startCrop();
			} else if (requestCode == 3
					&& data.getStringExtra("image-path") != null) {
				// Request 3 is the crop. The photo is read back from tempImageFile, not from the
				// crop's output URI.
				backgroundBitmap = BitmapFactory.decodeFile(tempImageFile
						.getPath());
				this.pendingPost.setImageSelected(true);
				// The photo is sent, not the CDN URL of the colour shown before it.
				this.pendingPost.setClientImageCdnUrl(null);
				showRemovePhotoControls();
				showBlurTip();
				MixPanel.getInstance(this).track("Picked from Library");

				this.shuffleButton.setVisibility(View.INVISIBLE);
				// Shows the photo with no blur and brightness 0.8 before the PHOTO theme is
				// applied.
				applySwipe(Direction.NOSWIPE, 0f, 0f);
				applyTheme(Theme.PHOTO);
			}
		}
	}

	/**
	 * While a photo is shown, only the remove button is offered; clicking it in onClick restores
	 * the other two.
	 */
	public void showRemovePhotoControls() {
		removePhotoButton.setVisibility(View.VISIBLE);
		addPhotoButton.setVisibility(View.GONE);
		imageSearchButton.setVisibility(View.GONE);
	}

	/**
	 * Resets every image field on the post and returns to a white background with the DARK theme.
	 * colorIndex keeps its earlier value.
	 */
	final void clearSelectedPhoto() {
		if (warningShown) {
			editedAfterWarning = true;
		}
		pendingPost.setImageSelected(false);
		pendingPost.setImageType(null);
		pendingPost.setFaces(new Face[0]);
		pendingPost.imageId = null;
		applyTheme(Theme.DARK);
		backgroundView.setImageDrawable(new ColorDrawable(Color.WHITE));
		backgroundBitmap = null;
		shuffleButton.setVisibility(View.VISIBLE);
	}

	/**
	 * With one source disabled, a post without a photo opens the other source directly, and a post
	 * with a photo gets a two-item dialog with Remove. With both enabled, the dialog lists two or
	 * three options.
	 */
	public void openAddPhotoMenu() {
		if (disableCamera && disableGallery) {
			return;
		}

		if (disableCamera || disableGallery) {
			if (disableGallery && !disableCamera) {
				clearTempFile();
				if (pendingPost.getImageSelected()) {
					CharSequence[] photoOptions = { removePhotoLabel,
							takePhotoLabel };
					showPhotoDialog(photoOptions);
				} else {
					launchCamera();
				}
			} else if (disableCamera && !disableGallery) {
				clearTempFile();
				if (pendingPost.getImageSelected()) {
					CharSequence[] photoOptions = { removePhotoLabel,
							chooseLibraryLabel };
					showPhotoDialog(photoOptions);
				} else {
					launchGalleryPicker();
				}
			}
		} else {
			CharSequence[] photoOptions;
			if (pendingPost.getImageSelected()) {
				photoOptions = new CharSequence[] { removePhotoLabel,
						takePhotoLabel, chooseLibraryLabel };
			} else {
				photoOptions = new CharSequence[] { takePhotoLabel,
						chooseLibraryLabel };
			}
			showPhotoDialog(photoOptions);
		}
	}

	/**
	 * Creates the new file first and only then deletes the old one, so tempImageFile always points
	 * at a file Util.createTempImageFile produced. On IOException the old reference stays.
	 */
	final void clearTempFile() {
		try {
			final String file = Util.createTempImageFile(this).toString();
			if (tempImageFile != null && tempImageFile.exists()) {
				tempImageFile.delete();
			}

			tempImageFile = new File(file);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	final void launchCamera() {
		String takePhotoString = S.getInstance(this).getString(R.string.take_photo);

		MixPanel.getInstance(this).track("Open Camera");
		Intent cameraIntent = new Intent();

		// The camera writes its photo to tempImageFile; onActivityResult for request 2 relies on
		// that.
		cameraUri = Uri.fromFile(tempImageFile);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

		try {
			cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra("return-data", true);

			startActivityForResult(
					Intent.createChooser(cameraIntent, takePhotoString),
					2);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.camera_disabled, Toast.LENGTH_LONG)
					.show();
			Log.e("Error", e.getLocalizedMessage());
		}
	}

	final void launchGalleryPicker() {
		String selectPhotoString = S.getInstance(this).getString(R.string.select_photo);

		MixPanel.getInstance(this).track("Open Library");

		// Request code 1 routes the picked image through the copy-and-crop path in
		// onActivityResult.
		Intent pickerIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(
				Intent.createChooser(pickerIntent, selectPhotoString),
				1);
	}

	private void showPhotoDialog(final CharSequence[] photoOptions) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(selectLabel).setItems(photoOptions,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// A fresh scratch file is prepared for every option, including Remove.
						clearTempFile();
						// Options are matched by their label text, so two labels with the same
						// text would run the first matching action.
						if (photoOptions[item].equals(takePhotoLabel))
							launchCamera();
						else if (photoOptions[item].equals(chooseLibraryLabel))
							launchGalleryPicker();

						if (photoOptions[item].equals(removePhotoLabel)) {
							clearSelectedPhoto();
						}
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.getWindow().getAttributes().windowAnimations = R.style.selectPhotoAnimation;
		alertDialog.show();
	}

	/**
	 * Sends tempImageFile to CropImage for a 1:1 crop at the full image size. The output URI is
	 * named after the post's client id, and the result comes back as request 3.
	 */
	private void startCrop() {
		Uri cropUri = null;
		String fileName = buildTempFileName();

		cropUri = FileUtils.getUriForFileName(fileName);

		Intent cropIntent = new Intent(this, CropImage.class);
		cropIntent.putExtra("image-path", tempImageFile.getPath());
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("outputX", Constants.imageWidth);
		cropIntent.putExtra("outputY", Constants.imageHeight);
		cropIntent.putExtra("scaleUpIfNeeded", true);
		cropIntent.putExtra("scale", true);
		cropIntent.putExtra("data", true);
		cropIntent.putExtra("output", cropUri);

		startActivityForResult(cropIntent, 3);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the scratch file reference so a recreated activity can still finish the camera or
		// gallery result.
		outState.putSerializable("saved_state_file", tempImageFile);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Deletes the scratch file and clears the cached search images when the screen goes away.
		if (tempImageFile != null && tempImageFile.exists()) {
			tempImageFile.delete();
		}

		SecretCache.clearImages();

		super.onDestroy();
	}

	private String buildTempFileName() {
		// Forms the crop output name by appending jpg to the client id.
		return pendingPost.getClientId() + "jpg";
	}

	/**
	 * Keeps its own activity reference, so it can be created as a field initializer.
	 */
	static class ImageSearchBounceSpringListener extends SimpleSpringListener {

		final PostActivity activity;

		ImageSearchBounceSpringListener(PostActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSpringUpdate(Spring spring) {
			float mappedValue = (float) SpringUtil.mapValueFromRangeToRange(
					spring.getCurrentValue(), 0, 1,
                    activity.screenHeightPx, 0);
		}

		@Override
		public void onSpringAtRest(Spring spring) {
			super.onSpringAtRest(spring);
			// Each time the spring stops, the result grid scrolls back to the top if it has items.
			if (activity.imageGrid.getCount() > 0) {
				activity.imageGrid.setSelection(0);
			}
			// Only at end value 1 does the search box take focus and open the keyboard.
			if (spring.getCurrentValue() == 1) {
				activity.searchBox.requestFocus();
				KeyboardUtils.showKeyboard(activity.searchBox);
			}
		}
	}

	/**
	 * Follows the same path as launchGalleryPicker, but prepares its own scratch file first.
	 */
	public void openImageSearchPicker() {
		String selectPhotoString = S.getInstance(this).getString(R.string.select_photo);
		clearTempFile();
		MixPanel.getInstance(this).track("Open Library");

		Intent pickerIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(
				Intent.createChooser(pickerIntent, selectPhotoString),
				1);
	}

	/**
	 * Moving the spring to 0 closes the search; onSpringAtRest then scrolls the grid to the top.
	 */
	public void closeImageSearch() {
		searchActive = false;
		bounceSpring.setEndValue(0);
	}

	@Override
	public void onBackPressed() {
		// While searching, Back only closes the search. Otherwise it clears cached images and
		// leaves the screen.
		if (searchActive) {
			MixPanel.getInstance(this).track("Image Search Cancelled");
			closeImageSearch();
		} else {
			SecretCache.clearImages();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// Ignores every click while a post is waiting for its warning answer, so the post cannot
		// be sent twice.
		if (posting) {
			return;
		}

		switch (v.getId()) {
		case R.id.addPostPhoto:
			if ( disableCamera && disableGallery) {
				return;
            }
			openAddPhotoMenu();
			break;
		case R.id.friends:
			selectFriends();
			break;
		case R.id.den:
			selectDen();
			break;
		case R.id.shuffleBackground:
			shuffleBackground();
			break;
		case R.id.post_button:
			submitPost();
			break;
		// Unlike Remove in the photo dialog, this also restores the add-photo and search buttons.
		case R.id.remove_photo:
			clearSelectedPhoto();
			addPhotoButton.setVisibility(View.VISIBLE);
			imageSearchButton.setVisibility(View.VISIBLE);
			removePhotoButton.setVisibility(View.GONE);
			break;
		case R.id.add_poll:
			addPollPlaceholder();
			break;
		case R.id.image_search_button:
			openImageSearchPicker();
			break;
		case R.id.clear_image_search_text:
			searchBox.setText("");
			break;
		case R.id.image_result_item:
			ImageSearchAdapter.ImageSearchResultViewHolder holder = (ImageSearchAdapter.ImageSearchResultViewHolder) v
					.getTag();
			loadSearchImage(holder.image);
			break;
		// Finishes right after starting the send, without waiting for the warning answer.
		case R.id.action_post:
			submitPost();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			finish();
		}
	}

	/**
	 * Starts two loads, the thumbnail and then the full image, each going to its own target. The
	 * search closes at once, and the image id is set before either load finishes.
	 */
	public void loadSearchImage(Image image) {
		Glide.with(this).using(new SecretModelLoader(this)).load(image.thumbnailUrl).asBitmap()
				.into(new PostBackgroundImageTarget(this, false));
		Glide.with(this).using(new SecretModelLoader(this)).load(image.imageUrl).asBitmap()
				.into(new PostBackgroundImageTarget(this, true));
		closeImageSearch();
		pendingPost.imageId = image.id;
	}

	/**
	 * Makes the loaded bitmap the post's background. Whichever load finishes last leaves its
	 * bitmap both in backgroundBitmap and on screen.
	 */
	protected class PostBackgroundImageTarget extends SimpleTarget<Bitmap> {
		final PostActivity activity;

		private boolean blurBackground;

		public PostBackgroundImageTarget(PostActivity activity,
                boolean blurBackground) {
            super(Constants.imageWidth, Constants.imageHeight);
            this.activity = activity;
			this.blurBackground = blurBackground;
		}

		@Override
		public void onResourceReady(Bitmap bitmap,
                GlideAnimation<? super Bitmap> glideAnimation) {
			// Marks the post as a search image with no faces, which later makes uploadPost skip
			// face detection.
			activity.pendingPost.setImageSelected(true);
			// The search image is sent, not the CDN URL of the colour shown before it.
			activity.pendingPost.setClientImageCdnUrl(null);
			activity.pendingPost
					.setImageType(PendingSecretPost$ImageType.ImageTypeSearch);
			activity.pendingPost.setFaces(new Face[0]);
			// The unadjusted bitmap is kept, so later photo swipes start from it.
			backgroundBitmap = bitmap;
			showRemovePhotoControls();
			activity.shuffleButton.setVisibility(View.INVISIBLE);
			if (blurBackground) {
				// Only the full-image load applies brightness 0.85, and only to the copy shown on
				// screen.
				bitmap = adjustBrightness(bitmap, .85f);
			}
			// applySwipe briefly shows the 0.8 default, then the line below replaces it with this
			// target's bitmap.
			applySwipe(Direction.NOSWIPE, 0f, 0f);
			applyTheme(Theme.PHOTO);

			backgroundView.setImageDrawable(new BitmapDrawable(getResources(),
					bitmap));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Typing the den tag anywhere in the message selects the den; removing it does not switch
		// back to friends.
		if (s.toString().contains(denTag)) {
			selectDen();
		}

		// Any edit after a warning is recorded for analytics.
		if (warningShown) {
			editedAfterWarning = true;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	private void selectDen() {
		denType = DenType.Den;
		denView.setTextColor(selectedDenColor);
		friendsView.setTextColor(unselectedDenColor);
		// Besides recolouring, this sets the flag the post is sent with.
		pendingPost.setDen(true);
	}

	private void selectFriends() {
		denType = DenType.Friends;
		denView.setTextColor(unselectedDenColor);
		friendsView.setTextColor(selectedDenColor);
		pendingPost.setDen(false);
	}

	public static class PostActivitySessionListener extends AppSessionListener {
		final PostActivity activity;

		PostActivitySessionListener(PostActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPostWarningResponse(int status, String reqId,
				final String warningTitle, final String warningMessage,
				final boolean hideAgree, final String agreeLabel,
				final String backLabel, final String segment) {

			// Every answer re-enables the screen and cancels the five second fallback, whatever
			// the status.
			activity.posting = false;
			activity.uiHandler.removeCallbacks(activity.postTimeoutTask);
			activity.warningProgressView.setVisibility(View.GONE);
			activity.postButton.setVisibility(View.VISIBLE);

			switch (status) {
			case HttpURLConnection.HTTP_OK:
				activity.warningShown = true;
				activity.segmentId = segment;
				// A 200 answer without both a title and a message means no warning, so the post is
				// returned at once.
				if (!TextUtils.isEmpty(warningTitle)
						&& !TextUtils.isEmpty(warningMessage)) {

					MixPanel.getInstance(activity).track("Show Photo Warning");

					// Server-supplied button labels win; missing ones fall back to local strings.
					String backBtnLabel = backLabel != null ? backLabel
							: S.getInstance(activity).getString(
                            R.string.post_warning_back);
					String agreeBtnLabel = agreeLabel != null ? agreeLabel
							: S.getInstance(activity).getString(
                            R.string.post_warning_agree);
					// When hideAgree is set, the dialog gets no confirm label, so only Back is
					// offered.
					if (!hideAgree) {
						activity.showPhotoWarning(warningTitle, warningMessage,
								agreeBtnLabel, backBtnLabel, hideAgree);
					} else {
						activity.showPhotoWarning(warningTitle, warningMessage,
								null, backBtnLabel, hideAgree);
					}
				} else {
					activity.finishWithResult();
				}
				break;
			default:
				// Any status other than 200 returns the post without a warning.
				activity.finishWithResult();
				break;
			}
		}

		@Override
		public void onImageSearchResponse(int status, String reqId) {
			switch (status) {
			case HttpURLConnection.HTTP_OK:
				break;
			// On a failed search only the progress bar is hidden; the divider stays until images
			// change.
			default:
				activity.searchProgress.setVisibility(View.GONE);
				Toast.makeText(activity,
						R.string.api_error_50x,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	protected class CacheUpdatesListener extends SecretCacheUpdatesListener {

		final PostActivity activity;

		public CacheUpdatesListener(PostActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onImagesChanged() {
			activity.imageSearchAdapter.notifyDataSetChanged();
			activity.searchProgress.setVisibility(View.GONE);
			activity.searchDivider.setVisibility(View.GONE);

		}
	}

	/**
	 * Shows the server's warning. Confirming records confirmedWarning and returns the post; Back
	 * just closes the dialog, so the user can edit and send again.
	 */
	final void showPhotoWarning(String title, String warningMessage,
			String confirmMsg, String backMsg, final boolean hideAgree) {
		final CustomChoiceDialogFragment fragment = CustomChoiceDialogFragment
				.newInstance(title, warningMessage, confirmMsg, backMsg, null);
		ChoiceDialogHelper helper = new ChoiceDialogHelper() {

			@Override
			public void onDialogConfirmed() {
				// With hideAgree set, confirming does nothing, so a warning without an agree
				// option cannot be passed.
				if (!hideAgree) {
					confirmedWarning = true;
					finishWithResult();
				}
			}

			@Override
			public void onDialogNegative() {
				fragment.dismiss();
			}
		};
		fragment.setChoiceListener(helper);
		fragment.show(getSupportFragmentManager(), "PostWarningFragment");
	}
}
