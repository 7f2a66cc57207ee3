/*
 * Supplies the fixed menu of ways to get a resume. Each entry pairs an icon and a caption with the
 * activity class it leads to. The constructor flag picks the set: only the create entry, or the
 * five import sources. getView inflates a fresh row each time and fills in the caption and icon.
 * Callers can use getItem to obtain the ResumeImportOption behind a tapped row.
 */
package com.valleno.jobsearch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.views.resumes.CreateResumeActivity;
import com.valleno.jobsearch.views.resumes.ImportResumeFromComputerActivity;
import com.valleno.jobsearch.views.resumes.ImportResumeFromDropboxActivity;
import com.valleno.jobsearch.views.resumes.ImportResumeFromEmailActivity;
import com.valleno.jobsearch.views.resumes.ImportResumeFromPaperActivity;
import com.valleno.jobsearch.views.resumes.ResumeImportOption;
import com.valleno.jobsearch.views.resumes.SuggestResumeImportActivity;

import java.util.ArrayList;
import java.util.List;

public class ResumeOptionsAdapter extends BaseAdapter {
	
	/**
	 * Built once in the constructor and never changed afterwards, so getCount stays fixed for the
	 * adapter's lifetime.
	 */
	private List<ResumeImportOption> resumeOptions;
	private Context context;
	
	/**
	 * When createResume is true the list has only the create option, otherwise the five import
	 * sources.
	 */
	public ResumeOptionsAdapter (Context context, boolean createResume){
		this.context = context;
		resumeOptions = new ArrayList<>();
		initResumeOptions(createResume);
	}
	
	/**
	 * The list order here is the display order. With createResume false, position 0 is email and
	 * position 4 is the suggestion entry.
	 */
	private void initResumeOptions(boolean createResume){
		if(createResume){
			resumeOptions.add(new ResumeImportOption(R.drawable.ic_create_resume,"I need to create a resume",CreateResumeActivity.class));
		}
		else{
			resumeOptions.add(new ResumeImportOption(R.drawable.ic_mail,"In my email",ImportResumeFromEmailActivity.class));
			resumeOptions.add(new ResumeImportOption(R.drawable.ic_computer,"On my computer",ImportResumeFromComputerActivity.class));
			resumeOptions.add(new ResumeImportOption(R.drawable.ic_dropbox,"In Dropbox",ImportResumeFromDropboxActivity.class));
			resumeOptions.add(new ResumeImportOption(R.drawable.document,"On paper",ImportResumeFromPaperActivity.class));
			resumeOptions.add(new ResumeImportOption(R.drawable.ic_suggest,"Somewhere else",SuggestResumeImportActivity.class));
		}
	}

	@Override
	public int getCount() {
		return resumeOptions.size();
	}

	@Override
	public Object getItem(int index) {
		// Returns the ResumeImportOption itself, whose activity class a caller can start.
		return resumeOptions.get(index); 
	}

	@Override
	public long getItemId(int index) {
		// The item id is the option object's hashCode, not its position.
		return resumeOptions.get(index).hashCode();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The recycled view argument is not reused; a new row is inflated on every call.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.resume_options_row, parent, false);
        ResumeImportOption option = resumeOptions.get(position);
        TextView titleText = (TextView) rowView.findViewById(R.id.ResumeTitleText);
        titleText.setText(option.getTitle());
        ImageView icon = (ImageView) rowView.findViewById(R.id.OptionImage);
        icon.setImageResource(option.getImage());
        
        
		return rowView;
	}

}
