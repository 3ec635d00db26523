/*
 * Abstract FrameLayout base holding the state shared by article layouts: the article, a title, the
 * PDF document controller and the selected image block. Only the article can be read, and only the
 * controller set, through these methods; subclasses use the protected fields for the rest.
 */
package com.evsanor.pressreader.android.reading.simple;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;

import pdf.odyssey.PdfDocumentController;

public abstract class ArticleLayoutBase extends FrameLayout {
	protected Article article;
	protected String title;
	protected PdfDocumentController pdfController;
	protected ImageBlock selectedArticle;

	public ArticleLayoutBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ArticleLayoutBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ArticleLayoutBase(Context context) {
		super(context);
	}

	public Article getArticle() {
		return article;
	}
	
	public void setPdfController(PdfDocumentController pdfController) {
		this.pdfController = pdfController;
	}
}
