/*
 * An ImageView that sizes itself to its drawable's aspect ratio, fitting the width, the height or
 * both, as chosen by the fitDimension attribute. The styled attributes are read once in the
 * constructor into final fields. onMeasure starts from the spec size minus padding as the content
 * size. When targetView is set, it can shrink that size to a fraction of an ancestor view with the
 * given id. It then scales the drawable's intrinsic size into that space and hands the result to
 * ImageView as measure specs.
 */
package lex.amsterdammusic.biz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * With both flags set, the image is scaled to fit inside both bounds; with neither, ImageView
	 * measures as usual.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	/**
	 * -1 means no ancestor cap is applied.
	 */
	private final int targetViewId;
	/**
	 * Fractions of the ancestor's size; when both are 1.0 the ancestor search is skipped even if a
	 * target id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typeArr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// dimension flags: bit 1 fits to width, bit 2 fits to height
		fitWidth = (typeArr.getInt(R.styleable.AspectRatioImageView_fitDimension, 0) & 1) == 1;
		fitHeight = (typeArr.getInt(R.styleable.AspectRatioImageView_fitDimension, 0) & 2) == 2;
		targetViewId = typeArr.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
		widthRatio = typeArr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typeArr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// A TypedArray must be recycled once read; every attribute has already been copied into a
		// final field.
		typeArr.recycle();
	}

	/**
	 * Works out a content size from the spec, optionally capped by the target ancestor, then
	 * scales the drawable into it and calls super.onMeasure with adjusted specs. With no drawable,
	 * no fit flag, or no usable intrinsic size, it calls super.onMeasure with the original specs.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int measuredWidthMode   = MeasureSpec.getMode(widthMeasureSpec);
		final int measuredHeightMode  = MeasureSpec.getMode(heightMeasureSpec);
		final int measuredWidth    = MeasureSpec.getSize(widthMeasureSpec);
		final int measuredHeight   = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingHoriz = getPaddingLeft() + getPaddingRight();
		final int paddingVert = getPaddingTop() + getPaddingBottom();
		double targetWidth = measuredWidth - paddingHoriz;
		double targetHeight = measuredHeight - paddingVert;
		// The ancestor search only runs when a target id is given and at least one ratio differs
		// from 1.0.
		if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// more complicated now, we need to find the target view so that we can resize the image AND its frame
			// The window root's parent is not a View, so the climb ends there.
			for (View v = (View) getParent(); v != null;v = (v.getParent() instanceof View) ? (View) v.getParent() : null) {
				if (v.getId() == targetViewId) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if (params != null) {
						// A fixed pixel size in the layout params wins; MATCH_PARENT (-1) and
						// WRAP_CONTENT (-2) are not above zero, so they fall back to the
						// ancestor's last measured size.
						final double pWidth = (params.width > 0 ? params.width : v.getMeasuredWidth());
						final double pHeight = (params.height > 0 ? params.height : v.getMeasuredHeight());
						// Example: ancestor 1000 wide, widthRatio 0.5, padding 20 gives a cap of
						// 480.
						final double newWidth = pWidth * widthRatio - paddingHoriz;
						final double newHeight = pHeight * heightRatio - paddingVert;
						// The cap only shrinks the target, never grows it, and a non-positive cap
						// is ignored.
						if (newWidth > 0D && targetWidth > newWidth) {
							targetWidth = newWidth;
						}
						if (newHeight > 0D && targetHeight > newHeight) {
							targetHeight = newHeight;
						}
					}
					// Only the nearest matching ancestor is used, even when its layout params are
					// null.
					break;
				}
			}
		}
		final Drawable d = getDrawable();
		if (d != null) {
			if (fitWidth && fitHeight) {
				// best size within both boundaries
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();
				// Drawables with no intrinsic size report -1 and fall back to default measuring, as
				// do specs that bound neither side. An unspecified side, as in a vertical scrolling
				// list, leaves the other side to bound the image.
				if (intrinsicWidth > 0D && intrinsicHeight > 0D &&
						(measuredWidthMode != MeasureSpec.UNSPECIFIED || measuredHeightMode != MeasureSpec.UNSPECIFIED)) {
					// An UNSPECIFIED side gets Double.MAX_VALUE so Math.min picks the other side.
					// Example: target 300x400 and intrinsic 600x300 give wf 0.5 and hf 1.33, so
					// the scale is 0.5 and the result is 300x150.
					final double wf = (measuredWidthMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(targetWidth / intrinsicWidth);
					final double hf = (measuredHeightMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(targetHeight / intrinsicHeight);
					final double scaleFactor = Math.min(wf, hf);
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					final double newWidth = scaleFactor * intrinsicWidth + 0.5;
					final double newHeight = scaleFactor * intrinsicHeight + 0.5;
					// Both specs are EXACTLY, so ImageView takes the scaled size plus padding as
					// is.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)newWidth + paddingHoriz, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)newHeight + paddingVert, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0D) {
					// Height follows width, capped width included. Example: target width 300,
					// intrinsic 600x300 gives 150 plus padding.
					final double newHeight = targetWidth * d.getIntrinsicHeight() / intrinsicWidth + 0.5;
					// Width keeps the incoming mode while height is forced to the derived value.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)targetWidth + paddingHoriz, measuredWidthMode),
							MeasureSpec.makeMeasureSpec((int)newHeight + paddingVert, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0D) {
					// Mirror of the width case. Example: target height 200 and intrinsic 600x300
					// give width 400.
					final double newWidth = targetHeight * d.getIntrinsicWidth() / intrinsicHeight + 0.5;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)newWidth + paddingHoriz, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)targetHeight + paddingVert, measuredHeightMode));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
