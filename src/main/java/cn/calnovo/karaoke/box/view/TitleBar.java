/*
 * Builds a title bar from a layout inflated into itself: a title, an optional second title, and
 * two focusable right-side buttons, each with an icon, a text and a point label. Attribute values
 * are read into fields first; then the layout is inflated and refreshViews pushes those fields
 * into the child views, while later setters update both the field and the view. The two right
 * layouts report focus and clicks to this bar, which forwards them to listeners set by callers. On
 * focus the bar also selects the icon and shows the button text, hiding the text again on focus
 * loss unless the matching always-show flag is set.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calnovo.karaoke.box.open.R;

import com.calnovo.sdk.util.StringUtils;
import com.zhy.autolayout.AutoRelativeLayout;

public class TitleBar extends AutoRelativeLayout implements View.OnFocusChangeListener,View.OnClickListener {

	private String secondTitleString;
	private AutoRelativeLayout titleBackLayout;
	private int secondTitleColor;
	private TextView titleView,secondTitleView;
	private LinearLayout rightFirstLayout,rightSecondLayout;
	private TextView rightFirstTextView,rightFirstPointView;
	private int rightFirstTextColor;
	private ImageView rightFirstImageView;
	/**
	 * When true, the first text stays visible after the first layout loses focus; it is read only
	 * in onFocusChange, so changing it neither hides nor shows text at once.
	 */
	private boolean firstTextAlwaysShow;
	private TextView rightSecondTextView,rightSecondPointView;;
	private int rightSecondTextColor;
	private ImageView rightSecondImageView;
	private boolean secondTextAlwaysShow;
	private OnClickListener viewClickListener;
	private OnFocusChangeListener viewFocusChangeListener;
	private String titleString;
	private int titleColor;
	private String rightFirstText;
	private Drawable firstBack,rightFirstIcon;
	private Drawable titleBack;
	private String rightFirstPointText;
	private String rightSecondText;
	private String rightSecondPointText;
	private Drawable secondBack,rightSecondIcon;
	private Context context;

	public TitleBar(Context context) {
		this(context, null);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;

		// ViewGroups skip onDraw by default, and clearing this flag lets onDraw run.
		setWillNotDraw(false);
		// Attributes must be read before inflating, because refreshViews, called during inflation,
		// copies those fields into the views.
		readAttributes(attrs,context);
		inflateTitleLayout(context);

	}

	/**
	 * Pushes every stored field to the views once after binding. The right text views are left
	 * alone here; they get their text only on focus or from the text setters. Backgrounds are
	 * applied only when non-null, so a null never clears one.
	 */
	private void refreshViews(){

		titleView.setText(titleString);
		titleView.setTextColor(titleColor);
		if (StringUtils.isNotEmpty(secondTitleString)) {
			secondTitleView.setVisibility(VISIBLE);
			secondTitleView.setText(secondTitleString);
			secondTitleView.setTextColor(secondTitleColor);
		} else {
			secondTitleView.setVisibility(GONE);
		}

		if(titleBack != null) {
			titleBackLayout.setBackground(titleBack);
		}

		if(firstBack != null) {
			rightFirstLayout.setBackground(firstBack);
		}

		if(rightFirstIcon != null) {
			rightFirstImageView.setImageDrawable(rightFirstIcon);
			rightFirstImageView.setVisibility(VISIBLE);
		} else {
			rightFirstImageView.setVisibility(GONE);
		}

		if(StringUtils.isNotEmpty(rightFirstPointText)) {
			rightFirstPointView.setText(rightFirstPointText);
			rightFirstPointView.setVisibility(VISIBLE);
		} else {
			rightFirstPointView.setVisibility(GONE);
		}

		if(secondBack != null) {
			rightSecondLayout.setBackground(secondBack);
		}

		if(rightSecondIcon != null) {
			rightSecondImageView.setImageDrawable(rightSecondIcon);
			rightSecondImageView.setVisibility(VISIBLE);
		} else {
			rightSecondImageView.setVisibility(GONE);
		}

		if(StringUtils.isNotEmpty(rightSecondPointText)) {
			rightSecondPointView.setVisibility(VISIBLE);
			rightSecondPointView.setText(rightSecondPointText);
		} else {
			rightSecondPointView.setVisibility(GONE);
		}

		// A right layout is hidden only when it has neither text nor icon, and its point label is
		// hidden with it; for example, point text "3" with no text and no icon leaves both hidden.
		if(!StringUtils.isNotEmpty(rightFirstText) && rightFirstIcon == null) {
			rightFirstLayout.setVisibility(GONE);
			rightFirstPointView.setVisibility(GONE);
		} else {
			rightFirstLayout.setVisibility(VISIBLE);
		}

		if(!StringUtils.isNotEmpty(rightSecondText) && rightSecondIcon == null) {
			rightSecondLayout.setVisibility(GONE);
			rightSecondPointView.setVisibility(GONE);
		} else {
			rightSecondLayout.setVisibility(VISIBLE);
		}

	}

	private void inflateTitleLayout(Context context) {
		// With a non-null root, inflate attaches the layout to this bar and returns the root, so
		// titleBackLayout is this bar itself and the title background lands on the bar.
		titleBackLayout = (AutoRelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.titleview_karaok_basetitle, this);
		bindViews(titleBackLayout);
		refreshViews();
		// The bar takes focus itself only when none of its descendants want it.
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
	}

	private void readAttributes(AttributeSet attrs, Context context) {
		if(attrs != null) {
			// Values are read by raw index into the karoabasetitle styleable array, so each index
			// must match that attribute's position in the declaration. Colors fall back to
			// commen_white and both always-show flags to false. With null attrs every field keeps
			// its Java default (null, 0 or false) until a setter runs.
			TypedArray typedArray = context.obtainStyledAttributes(attrs, cn.calnovo.karaoke.box.R.styleable.karoabasetitle);
			
			titleString=typedArray.getString(14);
			secondTitleString = typedArray.getString(12);
			titleColor=typedArray.getColor(16,ContextCompat.getColor(context,R.color.commen_white));
			secondTitleColor=typedArray.getColor(13,ContextCompat.getColor(context,R.color.commen_white));
			titleBack=typedArray.getDrawable(15);
			rightFirstText=typedArray.getString(4);
			rightFirstPointText=typedArray.getString(5);
			firstBack=typedArray.getDrawable(1);
			rightFirstIcon=typedArray.getDrawable(0);
			rightFirstTextColor=typedArray.getColor(3,ContextCompat.getColor(context,R.color.commen_white));
			rightSecondText=typedArray.getString(10);
			rightSecondPointText=typedArray.getString(11);
			secondBack=typedArray.getDrawable(7);
			rightSecondIcon=typedArray.getDrawable(6);
			rightSecondTextColor=typedArray.getColor(9,ContextCompat.getColor(context,R.color.commen_white));
			firstTextAlwaysShow=typedArray.getBoolean(2,false);
			secondTextAlwaysShow=typedArray.getBoolean(8,false);

			typedArray.recycle();
		}
	}

	private void bindViews(View view) {
		// Each id must be present in the inflated layout with the view type it is cast to.
		titleView=(TextView) view.findViewById(R.id.fragment_basetitle_title);
		secondTitleView = (TextView) view.findViewById(R.id.fragment_basetitle_secondtitle);
		rightFirstLayout=(LinearLayout) view.findViewById(R.id.fragment_basetitle_rightfirstlay);
		rightFirstTextView=(TextView) view.findViewById(R.id.fragment_basetitle_rightfirsttext);
		rightFirstImageView=(ImageView) view.findViewById(R.id.fragment_basetitle_rightfirstimage);
		rightFirstPointView=(TextView) view.findViewById(R.id.fragment_basetitle_rightfirstpoint);
		rightSecondLayout=(LinearLayout) view.findViewById(R.id.fragment_basetitle_rightsecondlay);
		rightSecondTextView=(TextView) view.findViewById(R.id.fragment_basetitle_rightsecondtext);
		rightSecondImageView=(ImageView) view.findViewById(R.id.fragment_basetitle_rightsecondimage);
		rightSecondPointView=(TextView) view.findViewById(R.id.fragment_basetitle_rightsecondpoint);

		// This bar is the internal listener on both right layouts; onClick and onFocusChange pass
		// events on to the caller's listeners.
		rightFirstLayout.setOnFocusChangeListener(this);
		rightSecondLayout.setOnFocusChangeListener(this);

		rightFirstLayout.setOnClickListener(this);
		rightSecondLayout.setOnClickListener(this);
	}

	public LinearLayout getRightFirstLayout() {
		return rightFirstLayout;
	}

	public LinearLayout getRightSecondLayout() {
		return rightSecondLayout;
	}

	public String getTitleString() {
		return titleString;
	}

	@Override
	public void onClick(View v) {

		// Clicks on either right layout reach the caller's listener with the clicked layout as v;
		// with no listener set they are dropped.
		if(viewClickListener != null) {
			viewClickListener.onClick(v);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The caller's listener runs before the bar updates icon and text, so it sees the views in
		// their previous state.
		if(viewFocusChangeListener != null) {
			viewFocusChangeListener.onFocusChange(v, hasFocus);
		}

		// Only the two right layouts are handled; any other view falls to the default case and
		// reaches only the caller's listener.
		switch (v.getId()) {

		case R.id.fragment_basetitle_rightfirstlay:

			if(hasFocus) {
				// The selected state lets a state-list icon switch to its selected look.
				rightFirstImageView.setSelected(true);

				// On focus the text and its color are reapplied from the fields, so values set
				// while unfocused appear here; empty text hides the view.
				if(StringUtils.isNotEmpty(rightFirstText)) {
					rightFirstTextView.setVisibility(VISIBLE);
					rightFirstTextView.setTextColor(rightFirstTextColor);
					rightFirstTextView.setText(rightFirstText);
				} else {
					rightFirstTextView.setVisibility(GONE);
				}
			} else {
				rightFirstImageView.setSelected(false);
				// Without the always-show flag, focus loss hides the text, including text shown
				// earlier by setRightFirstText.
				if(!firstTextAlwaysShow) {
					rightFirstTextView.setVisibility(GONE);
				}
			}

			break;

		case R.id.fragment_basetitle_rightsecondlay:

			// Same rules as the first layout, using the second-layout fields and
			// secondTextAlwaysShow.
			if(hasFocus) {
				rightSecondImageView.setSelected(true);

				if(StringUtils.isNotEmpty(rightSecondText)) {
					rightSecondTextView.setVisibility(VISIBLE);
					rightSecondTextView.setTextColor(rightSecondTextColor);
					rightSecondTextView.setText(rightSecondText);
				} else {
					rightSecondTextView.setVisibility(GONE);
				}
			} else {
				rightSecondImageView.setSelected(false);
				if(!secondTextAlwaysShow) {
					rightSecondTextView.setVisibility(GONE);
				}
			}

			break;

		default:
			break;
		}

	}

	/**
	 * A null drawable is stored but leaves the current background in place.
	 */
	public void setFirstBack(Drawable firstBack) {
		this.firstBack = firstBack;
		if(this.firstBack != null) {
			rightFirstLayout.setBackground(this.firstBack);
		}
	}

	/**
	 * Takes effect at the next focus loss of the first layout; the current text visibility is
	 * unchanged.
	 */
	public void setFirstTetxAlwaysShow(boolean firstTetxAlwaysShow) {
		this.firstTextAlwaysShow=firstTetxAlwaysShow;
	}

	public void setOnViewClickListener(OnClickListener viewClickListener) {
		this.viewClickListener = viewClickListener;
	}

	public void setOnViewFocusChangeListener(OnFocusChangeListener viewFocusChangeListener) {
		this.viewFocusChangeListener = viewFocusChangeListener;
	}

	/**
	 * Icon and text setters show the layout when given an icon or non-empty text, and never
	 * hide it. A layout hidden at construction is shown again by such a setter.
	 */
	public void setRightFirstIcon(Drawable rightFirstIcon) {
		this.rightFirstIcon = rightFirstIcon;
		if(this.rightFirstIcon != null) {
			rightFirstImageView.setImageDrawable(this.rightFirstIcon);
			rightFirstLayout.setVisibility(VISIBLE);
			rightFirstImageView.setVisibility(VISIBLE);
		} else {
			rightFirstImageView.setVisibility(GONE);
		}
	}

	/**
	 * The point label is shown or hidden on its own, without changing the layout's visibility.
	 */
	public void setRightFirstPointText(String rightFirstPointText) {
		this.rightFirstPointText = rightFirstPointText;
		if(StringUtils.isNotEmpty(this.rightFirstPointText)) {
			rightFirstPointView.setText(this.rightFirstPointText);
			rightFirstPointView.setVisibility(VISIBLE);
		} else {
			rightFirstPointView.setVisibility(GONE);
		}
	}

	/**
	 * Non-empty text is shown at once even without focus, in whatever color the view already has;
	 * empty or null text hides only the text view.
	 */
	public void setRightFirstText(String rightFirstText) {
		this.rightFirstText = rightFirstText;
		if(StringUtils.isNotEmpty(this.rightFirstText)) {
			rightFirstTextView.setVisibility(VISIBLE);
			rightFirstTextView.setText(this.rightFirstText);
			rightFirstLayout.setVisibility(VISIBLE);
		} else {
			rightFirstTextView.setVisibility(GONE);
		}
	}

	/**
	 * Changes the view at once and also the color reapplied on each focus gain.
	 */
	public void setRightFirstTextColor(int rightFirstTextColor) {
		this.rightFirstTextColor = rightFirstTextColor;
		rightFirstTextView.setTextColor(this.rightFirstTextColor);
	}

	public void setRightSecondIcon(Drawable rightSecondIcon) {
		this.rightSecondIcon = rightSecondIcon;
		if(this.rightSecondIcon != null) {
			rightSecondImageView.setImageDrawable(this.rightSecondIcon);
			rightSecondLayout.setVisibility(VISIBLE);
			rightSecondImageView.setVisibility(VISIBLE);
		} else {
			rightSecondImageView.setVisibility(GONE);
		}
	}

	public void setRightSecondPointText(String rightSecondPointText) {
		this.rightSecondPointText = rightSecondPointText;
		if(StringUtils.isNotEmpty(this.rightSecondPointText)) {
			rightSecondPointView.setVisibility(VISIBLE);
			rightSecondPointView.setText(this.rightSecondPointText);
		} else {
			rightSecondPointView.setVisibility(GONE);
		}
	}

	/**
	 * Unlike setRightFirstText, this also applies rightSecondTextColor when showing the text.
	 */
	public void setRightSecondText(String rightSecondText) {
		this.rightSecondText = rightSecondText;
		if(StringUtils.isNotEmpty(this.rightSecondText)) {
			rightSecondTextView.setVisibility(VISIBLE);
			rightSecondTextView.setTextColor(rightSecondTextColor);
			rightSecondTextView.setText(this.rightSecondText);
			rightSecondLayout.setVisibility(VISIBLE);
		} else {
			rightSecondTextView.setVisibility(GONE);
		}
	}

	public void setRightSecondTextColor(int rightSecondTextColor) {
		this.rightSecondTextColor = rightSecondTextColor;
		rightSecondTextView.setTextColor(this.rightSecondTextColor);
	}

	public void setSecondBack(Drawable secondBack) {
		this.secondBack = secondBack;
		if(this.secondBack != null) {
			rightSecondLayout.setBackground(this.secondBack);
		}
	}
	
	/**
	 * Like setFirstTetxAlwaysShow, this applies from the next focus loss of the second layout.
	 */
	public void setSecondTetxAlwaysShow(boolean secondTetxAlwaysShow) {
		this.secondTextAlwaysShow=secondTetxAlwaysShow;
	}
	
	/**
	 * 设置副标题字体颜色
	 * @param secondTitleColor
	 */
	public void setSecondTitleColor(int secondTitleColor){
		this.secondTitleColor = secondTitleColor;
		secondTitleView.setTextColor(this.secondTitleColor);
	}
	
	/**
	 * 设置副标题
	 * @param secondTitleString
	 */
	public void setSecondTitleString(String secondTitleString){
		// Null and empty strings both hide the second title.
		this.secondTitleString = secondTitleString;
		if (StringUtils.isNotEmpty(this.secondTitleString)) {
			secondTitleView.setVisibility(VISIBLE);
			secondTitleView.setText(this.secondTitleString);}
		else {
			secondTitleView.setVisibility(GONE);
		}
	}
	
	/**
	 * Sets only the view; titleString is unchanged, so getTitleString still returns the attribute
	 * or setTitleString value.
	 */
	public void setTitle(CharSequence s) {

		titleView.setText(s);
	}

	/**
	 * 设置标题栏背景
	 * @param drawable
	 */
	public void setTitleBcak(Drawable drawable){
		// A null drawable is stored but leaves the current background; a non-null one replaces the
		// bar's own background, since titleBackLayout is this bar.
		this.titleBack=drawable;
		if(this.titleBack!=null){
			titleBackLayout.setBackground(this.titleBack);
		}
	}

	/**
	 * 设置标题字体颜色
	 * @param titleColor
	 */
	public void setTitleColor(int titleColor){
		this.titleColor=titleColor;
		titleView.setTextColor(this.titleColor);
	}

	/**
	 * 设置标题
	 * @param titleString
	 */
	public void setTitleString(String titleString){
		this.titleString=titleString;
		titleView.setText(this.titleString);
	}
}
