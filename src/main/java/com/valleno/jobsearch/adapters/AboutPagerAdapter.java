/*
 * Supplies the pages of an intro tutorial to a ViewPager. The constructor loads a title typeface
 * from assets and builds a fixed list of four pages: three with content and an empty one at the
 * end. instantiateItem inflates one layout per position, fills it from the matching page, scales
 * the page image by screen density and adds the view to the pager. It returns the view itself as
 * the page's key. The skip link and the finish button both close the hosting activity.
 */
package com.valleno.jobsearch.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class AboutPagerAdapter extends PagerAdapter
{
	/**
	 * Host activity, used for resources, the tablet check and finish() in the click listeners.
	 */
	private Activity activity;
	/**
	 * Page contents by position; getCount and instantiateItem both index into this list, so its
	 * order is the pager order.
	 */
	List<AboutPage> aboutPages;

	private Typeface provenFont;

	public AboutPagerAdapter(Activity activity)
	{
		super();

		//Load typeface for titles
		provenFont = Typeface.createFromAsset(activity.getAssets(), "Museo700-Regular.ttf");
		this.activity = activity;

		aboutPages = new ArrayList<AboutPage>();
		initPages();
	}

	private void initPages()
	{
		// The last two arguments are the image bounds in dp, which instantiateItem converts to
		// pixels.
		aboutPages.add(new AboutPage(R.drawable.search_list_tutorial, "Find Your Dream Job", "Create or import your resume so you can apply on the go.", "<u>Skip Intro</u>", 250, 278));
		aboutPages.add(new AboutPage(R.drawable.appliedto_howto, "Apply on the Go", "Stay on top of the latest listings and apply immediately. Get your resume to the top of the pile.", "<u>Skip Intro</u>", 250, 278));
		aboutPages.add(new AboutPage(R.drawable.sync_howto, "Sync Online", "Create an account on Proven and back-up everything online. Favorite jobs and apply later from your computer.", "<u>Take me to the app</u>", 250, 151));
		// Empty page whose image stays 0, so instantiateItem inflates the layout but sets no text,
		// image or listeners on it.
		aboutPages.add(new AboutPage());
	}

	/**
	 * Holder for one page; the no-arg form leaves image at 0, which instantiateItem treats as a
	 * page with no content.
	 */
	class AboutPage
	{
		int image;
		String title;
		String description;
		String skipText;

		int width;
		int height;

		public AboutPage()
		{
		}

		public AboutPage(int image, String title, String description, String skipText, int width, int height)
		{
			super();
			this.image = image;
			this.title = title;
			this.description = description;
			this.skipText = skipText;
			this.width = width;
			this.height = height;
		}
	}

	@Override
	public int getCount()
	{
		return aboutPages.size();
	}

	@Override
	public void destroyItem(View container, int position, Object view)
	{
		((ViewPager) container).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// Works because instantiateItem returns the inflated view itself as the key object.
		return view == (View) object;
	}

	@Override
	public Parcelable saveState()
	{
		// With null, the pager keeps no adapter state across a restore.
		return null;
	}

	@Override
	public Object instantiateItem(View collection, int position)
	{
		LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.about_page, null);

		final AboutPage page = aboutPages.get(position);

		if (page.image != 0)
		{
			ImageView image = (ImageView) view.findViewById(R.id.AboutImage);
			TextView title = (TextView) view.findViewById(R.id.AboutTitle);
			TextView description = (TextView) view.findViewById(R.id.AboutDescription);
			TextView skipTutorial = (TextView) view.findViewById(R.id.SkipTutorial);
			Button completeButton = (Button) view.findViewById(R.id.CompleteButton);

			title.setTypeface(provenFont);
			title.setText(page.title);
			description.setText(page.description);
			skipTutorial.setText(Html.fromHtml(page.skipText));

			// Converts dp to pixels, rounding to nearest: at density 2.0, 250 dp gives 250*2+0.5 =
			// 500.5, cast to 500, and 278 gives 556; a tablet then doubles these to 1000 by 1112.
			float scale = activity.getResources().getDisplayMetrics().density;

			int height = (int) (page.height * scale + 0.5f);
			int width = (int) (page.width * scale + 0.5f);

			if (ViewHelper.isTabletDevice(activity))
			{
				height *= 2;
				width *= 2;
			}

			image.setImageBitmap(ViewHelper.decodeSampledBitmapFromResource(activity.getResources(), page.image, width, height));

			// With four pages, size-2 is index 2, the last content page, which swaps the skip link
			// for the finish button; the empty page after it never reaches this branch.
			if (position == aboutPages.size() - 2)
			{
				skipTutorial.setVisibility(View.GONE);

				completeButton.setVisibility(View.VISIBLE);
				completeButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						activity.finish();
					}
				});
			}
			else
			{
				skipTutorial.setVisibility(View.VISIBLE);
				completeButton.setVisibility(View.GONE);
			}

			skipTutorial.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					activity.finish();
				}
			});

		}

		((ViewPager) collection).addView(view, 0);

		return view;
	}

}
