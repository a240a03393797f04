/*
 * Builds a PDF of pages that all have one size and writes it to m_url. createPage finishes any
 * open page, starts the next numbered page and wraps its canvas in a GraphicsImpl for drawing.
 * close finishes the last page, writes the file and closes the document.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.FileOutputStream;

public class PDFDoc { 

  PdfDocument document;
  PdfDocument.Page page;
  GraphicsImpl m_gr;
  
  /**
   * Last page number used; it starts at 0, so the first page is 1.
   */
  int m_number;
  int m_width;
  int m_height;
  String m_url;

  public static PDFDoc create(int aW, int aH, String aUrl) {
    PDFDoc obj = new PDFDoc();
    obj.m_width = aW;
    obj.m_height = aH;
    obj.m_url = aUrl;
    obj.document = new PdfDocument();
	return obj;
  }
  
  /**
   * Can be called with no page open; the drawing object of a finished page is dropped.
   */
  void closePage() {
    Utils.trace("closePage");
    if(page != null) {
      document.finishPage(page);
      page = null;
    }
    if(m_gr != null) {
      m_gr = null;
    }
  }

  GraphicsImpl createPage() {
    closePage();
    ++m_number;
    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(m_width, m_height, m_number).create();
    Utils.trace("pageInfo "+pageInfo);
    page = document.startPage(pageInfo);
    Utils.trace("page "+page);
    Canvas canvas = page.getCanvas();
    Utils.trace("canvas "+canvas);
    m_gr = GraphicsImpl.create(canvas);
    Utils.trace("m_gr "+m_gr);
    return m_gr;
  }
  
  /**
   * Returns 0 on success and 1 on any failure; the file is closed either way.
   */
  int close() { 
    int status = 0;
    try {
      closePage();
      // false overwrites any existing file at m_url.
      FileOutputStream out = new FileOutputStream(m_url, false);
      Utils.trace("out "+out);
      try {
        document.writeTo(out);
      } finally {
        out.close();
      }
      Utils.trace("writeto "+out);
      // Reached only when the write succeeds.
      document.close();
      Utils.trace("close");
    } catch (Exception e) {
      e.printStackTrace();
      status = 1;
    }
    return status;
  }

}
