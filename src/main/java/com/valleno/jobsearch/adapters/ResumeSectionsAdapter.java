/*
 * Provides the fixed, ordered list of resume sections, from contact information to references.
 * Each entry pairs a caption with the activity class that edits that section. getView inflates a
 * fresh row for each position and fills in the caption. It hides the separator only on the first
 * row, so lines appear only between entries.
 */
package com.valleno.jobsearch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.views.resumes.ResumeContactInfoActivity;
import com.valleno.jobsearch.views.resumes.ResumeEducationalExperienceListActivity;
import com.valleno.jobsearch.views.resumes.ResumeObjectiveActivity;
import com.valleno.jobsearch.views.resumes.ResumeReferenceListActivity;
import com.valleno.jobsearch.views.resumes.ResumeSection;
import com.valleno.jobsearch.views.resumes.ResumeSkillActivity;
import com.valleno.jobsearch.views.resumes.ResumeWorkExperienceListActivity;

import java.util.ArrayList;
import java.util.List;

public class ResumeSectionsAdapter extends BaseAdapter {
	
	/**
	 * Filled once by initSections; its order is the display order, so position 2 is always "Work
	 * Experience".
	 */
	private List<ResumeSection> sections;
	private Context context;
	
	public ResumeSectionsAdapter (Context context){
		this.context = context;
		sections = new ArrayList<>();
		initSections();
	}
	
	private void initSections(){

		// The first argument is 0 for every section.
		sections.add(new ResumeSection(0,"Contact Information", ResumeContactInfoActivity.class));
		sections.add(new ResumeSection(0,"Objective", ResumeObjectiveActivity.class));
		sections.add(new ResumeSection(0,"Work Experience", ResumeWorkExperienceListActivity.class));
		sections.add(new ResumeSection(0,"Educational Experience", ResumeEducationalExperienceListActivity.class));
		sections.add(new ResumeSection(0,"Skills", ResumeSkillActivity.class));
		sections.add(new ResumeSection(0, "References", ResumeReferenceListActivity.class));

	}

	@Override
	public int getCount() {
		return sections.size();
	}

	@Override
	public Object getItem(int index) {
		return sections.get(index); 
	}

	@Override
	public long getItemId(int index) {
		// The item id comes from the section's hashCode, not its position.
		return sections.get(index).hashCode();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.resume_sections_row, parent, false);

		// Position 0 has nothing above it, so its separator is hidden. Every later row keeps the
		// separator.
		if(position == 0){
			rowView.findViewById(R.id.SeperatorView).setVisibility(View.GONE);
		}

        // getItem returns this same ResumeSection, so a caller can open its activity.
        ResumeSection option = sections.get(position);
        TextView titleText = (TextView) rowView.findViewById(R.id.ResumeTitleText);
        titleText.setText(option.getTitle());
        
        
		return rowView;
	}

}
