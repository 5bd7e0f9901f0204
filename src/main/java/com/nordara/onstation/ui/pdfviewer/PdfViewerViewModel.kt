/*
 * Keeps a PDF file name and page number for the viewer across configuration changes; clearData
 * puts both back to their declared starting values.
 */
package com.nordara.onstation.ui.pdfviewer

import androidx.lifecycle.ViewModel

class PdfViewerViewModel : ViewModel() {
    var pageNumber: Int = -1

    var fileName: String = ""

    fun clearData() {
        fileName = ""
        pageNumber = -1
    }
}
