/*
 * Holds the reply for a question: an average slider value, a vote count, a selected link, a list
 * of links and two URL strings, read and written through plain getters and setters; RatingQuestion
 * reads only the average, truncated to int.
 */
package com.caltetor.client.android.model;

import java.util.Vector;

public class Result 
{
	private double sliderAverage;
	private Link selectedLink;
	private int amountVotes;
	private Vector<Link> links;
	private String webQuestionareUrl;
	private String textAdUrl;
	/**
	 * The list is created on the first addLink, so getLinks returns null until a link has been
	 * added.
	 */
	public void addLink(Link linkToAdd)
	{
		if(links == null)
		{
			links = new Vector<Link>();
		}
		links.add(linkToAdd);
	}
	public int getAmountVotes() 
	{
		return amountVotes;
	}
	public Vector<Link> getLinks() 
	{
		return links;
	}
	public Link getSelectedLink() 
	{
		return selectedLink;
	}
	public double getSliderAverage() 
	{
		return sliderAverage;
	}
	public String getTextAdUrl() 
	{
		return textAdUrl;
	}
	public String getWebQuestionareUrl() 
	{
		return webQuestionareUrl;
	}
	public void setAmountVotes(int amountVotes) 
	{
		this.amountVotes = amountVotes;
	}
	public void setSelectedLink(Link selectedLink) 
	{
		this.selectedLink = selectedLink;
	}
	public void setSliderAverage(double sliderAverage) 
	{
		this.sliderAverage = sliderAverage;
	}
	public void setTextAdUrl(String textAdUrl) 
	{
		this.textAdUrl = textAdUrl;
	}
	public void setWebQuestionareUrl(String webQuestionareUrl) 
	{
		this.webQuestionareUrl = webQuestionareUrl;
	}
	
	
}
