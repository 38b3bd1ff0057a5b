package com.cylevex.pdf.lib.blocker;

import com.cylevex.pdf.lib.pdf.LinkGoTo;

/**
 * This class is used to wrap a link.  
 */
class LinkSpan {
	/**
	 * Assigned only in the constructor, so a span keeps its link for life.
	 */
	private LinkGoTo link;
	
	/**
	 * Constructor for LinkSpan
	 * @param link 
	 */
	LinkSpan(LinkGoTo link){
		this.link = link;
	}
	
	/**
	 * Get the link for this span.
	 * @return link
	 */
	public LinkGoTo getGoToLink(){
		return link;
	}
}
