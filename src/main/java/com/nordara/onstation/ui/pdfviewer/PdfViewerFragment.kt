/*
 * Shows a PDF from the user's current project directory in a zoomable viewer, with a side drawer
 * that lists either bookmarked pages or the document's table of contents. onViewCreated takes the
 * file name from the arguments or PdfViewerViewModel, reads the page count and outline through
 * PDFBox, shows the file in PDFView, and wires the seek bar, bookmark toggle, drawer and back
 * buttons. Bookmarks live in TinyDB as zero-based page-number strings keyed by file name, and each
 * has a half-size JPEG thumbnail that createPdfBitmap renders off the main thread. The drawer's
 * single RecyclerView swaps adapters as the user switches views or edits bookmarks.
 */
package com.nordara.onstation.ui.pdfviewer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.barteksc.pdfviewer.PDFView
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.currentProjectDirForUser
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.inflate
import com.nordara.onstation.toastError
import com.nordara.onstation.ui.plans.PlansViewModel
import com.nordara.onstation.views.OnStationCompoundButton
import com.snatik.storage.Storage
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

import es.dmoral.toasty.Toasty

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class PdfViewerFragment : Fragment(), View.OnClickListener {
    /**
     * Shared with the activity, so the file name and last page outlive this fragment's view; a
     * pageNumber of -1 means no page has been saved.
     */
    private lateinit var pdfViewerViewModel: PdfViewerViewModel
    /**
     * Also scoped to the activity; the back button clears its wentToPdfViewer marker before
     * leaving.
     */
    private lateinit var plansViewModel: PlansViewModel
    /**
     * Target of every jumpTo call made by the seek bar and the drawer listeners.
     */
    private var pdfView: PDFView? = null
    /**
     * PDFBox copy of the file, used only for the page count and the outline; onDestroy closes it.
     */
    private var doc: PDDocument? = null
    private var fileName: String? = null
    /**
     * Zero-based index of the page on screen. onPageChange updates it, and the bookmark button
     * uses it both as the stored bookmark value and as the thumbnail page.
     */
    private var currentPageNumber = 0
    /**
     * Outline entries collected in onViewCreated; the table-of-contents button hands this same
     * list to each new OutlineAdapter.
     */
    private var kOutlineItems: ArrayList<OutlineItem> = ArrayList()
    /**
     * Tracks whether the seek bar and page count are shown; toggleSeekbar flips it on every tap on
     * the PDF.
     */
    var seekBarVisible = true
    private val defaultDispatcher = Dispatchers.Default
    /**
     * Main-thread scope for createPdfBitmap, so the adapter refresh after rendering runs on the UI
     * thread. The scope has no link to the fragment lifecycle, which is why createPdfBitmap checks
     * isAdded before touching the view.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    /**
     * True when the file name came from the view model rather than the arguments; the back button
     * then navigates to the plans fragment instead of going back.
     */
    private var loadedFileFromViewModel = false


    /**
     * Fallback used only when the arguments carry no file name; setting the flag here is what
     * changes the back button's behaviour.
     */
    private fun loadFileFromViewModel(): String? {
        loadedFileFromViewModel = true
        return pdfViewerViewModel.fileName
    }


    // TODO: Repetitive code...write class/object to do two or three different things?
    inner class BookmarksClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // The tag is read from the bookmark image in the tapped row and holds the text
            // setPageNumber stored there. Example: a stored bookmark "4" shows and tags "5", and
            // this click jumps back to index 4.
            val pageNumberTag = v?.findViewById<ImageView>(R.id.bookmark_image)?.tag.toString()
            // The tag holds the one-based page number shown to the user, jumpTo is zero-based
            pdfView?.jumpTo(pageNumberTag.toInt() - 1)
            // The drawer closes after the jump so the chosen page is visible straight away.
            requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
                .closeDrawer(requireView().findViewById<ConstraintLayout>(R.id.left_drawer_root))
        }
    }

    // TODO: Repetitive code...make object?
    inner class CloseDrawerListener : View.OnClickListener {
        override fun onClick(v: View?) {
            requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
                .closeDrawer(requireView().findViewById<ConstraintLayout>(R.id.left_drawer_root))
        }
    }

    // TODO: Repetitive code...make object?
    inner class OutlineClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // The tag is the zero-based page index set by setDestination, so it goes to jumpTo
            // unchanged; a row without a tag does nothing.
            val pageNumberTag = v?.tag as String?
            pageNumberTag?.let {
                pdfView?.jumpTo(it.toInt())
                requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
                    ?.closeDrawer(requireView().findViewById<ConstraintLayout>(R.id.left_drawer_root))
            }
        }
    }

    /**
     * Placeholder list of exactly one row, shown when the file has no bookmarks; tapping the row
     * only closes the drawer.
     */
    inner class NoBookmarksAdapter : RecyclerView.Adapter<NoBookmarksAdapter.ViewHolder>(),
        View.OnClickListener {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = parent.inflate(R.layout.recyclerview_no_bookmarks, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The adapter itself is the click listener for its only row.
            holder.setOnClickListener(this)
        }

        override fun getItemCount(): Int {
            return 1
        }

        override fun onClick(v: View?) {
            requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
                .closeDrawer(requireView().findViewById<ConstraintLayout>(R.id.left_drawer_root))
        }

        inner class ViewHolder(val v: View) : RecyclerView.ViewHolder(v) {
            fun setOnClickListener(listener: View.OnClickListener) {
                v.setOnClickListener(listener)
            }
        }
    }

    inner class BookmarksAdapter(
        private val bookmarks: MutableList<String>,
        private val fileName: String
    ) : RecyclerView.Adapter<BookmarksAdapter.BookmarksViewHolder>() {
        /**
         * Every row uses this one view type; the bookmarks list has no header.
         */
        private val VIEW_TYPE_DEFAULT = 1

        /**
         * Sorts numerically rather than as text, so "10" comes after "9"; the caller's list is
         * cleared and refilled in place. Each entry must parse as an Int or toInt throws. Example:
         * ["12","3","7"] becomes ["3","7","12"].
         */
        init {
            val sorted: List<String> = bookmarks.sortedWith(Comparator { o1: String, o2: String ->
                o1.toInt() - o2.toInt()
            })
            this.bookmarks.clear()
            this.bookmarks.addAll(sorted)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarksViewHolder {
            val view = parent.inflate(R.layout.recyclerview_bookmark_item, false)
            // Each holder gets its own BookmarksClickListener, which reads the page from the row's
            // image tag at click time.
            val clickListener = BookmarksClickListener()
            return BookmarksViewHolder(view, clickListener)
        }

        override fun getItemCount(): Int {
            return bookmarks.size
        }

        override fun onBindViewHolder(holder: BookmarksViewHolder, position: Int) {
            // Entries are zero-based page strings, as stored by the bookmark button.
            val page = bookmarks[position]
            val storage = Storage(App.ctx)
            // Only the text before the first dot is kept: page 3 of "site.pdf" gives
            // "site_PAGE_3.jpg", the name createPdfBitmap writes.
            val baseFileName = fileName.split(".")[0]
            val fullFileName = "$baseFileName$PAGE$page.jpg"
            val thumbnailFile = storage.getFile(fullFileName)
            holder.setPageNumber(page.toInt())

            val filesDirPath = App.ctx.filesDir.toString()
            // The path is the app's files directory followed by the absolute path that
            // Storage.getFile returns for the name; a bitmap is decoded and set only when a file
            // exists there.
            val thumbnailPath = filesDirPath + thumbnailFile.absolutePath
            if (storage.isFileExist(thumbnailPath)) {
                val bitmap = BitmapFactory.decodeFile(thumbnailPath)
                holder.setImage(bitmap)
            }

        }

        override fun getItemViewType(position: Int): Int {
            return VIEW_TYPE_DEFAULT
        }

        /**
         * The listener is attached once, when the holder is created, because it reads the page
         * from the tag on each click.
         */
        inner class BookmarksViewHolder(val v: View, val listener: View.OnClickListener) :
            RecyclerView.ViewHolder(v) {
            init {
                v.setOnClickListener(listener)
            }

            fun setImage(bitmap: Bitmap) {
                val imageView = v.findViewById<ImageView>(R.id.bookmark_image)
                imageView.setImageBitmap(bitmap)
            }

            fun setPageNumber(number: Int) {
                // Turns the stored zero-based index into the one-based number shown to the user
                // and stores the same text as the image tag; click handlers subtract one to get
                // back to the index.
                val pageNumber = (number + 1).toString()
                val pageNumberTextView = v.findViewById<TextView>(R.id.page_number)
                pageNumberTextView.text = pageNumber
                val image = v.findViewById<ImageView>(R.id.bookmark_image)
                image.tag = pageNumber
            }
        }
    }

    // TODO: Repetitive code...make object?
    inner class OutlineAdapter(private val outlineItems: List<OutlineItem>) :
        RecyclerView.Adapter<OutlineAdapter.OutlineItemViewHolder>() {
        /**
         * Type 0 selects the header layout with a close-drawer button and type 1 an outline row;
         * getItemViewType reports type 1 for every position.
         */
        val VIEW_TYPE_HEADER = 0
        val VIEW_TYPE_DEFAULT = 1
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OutlineItemViewHolder {
            val view: View
            val clickListener: View.OnClickListener
            if (viewType == VIEW_TYPE_DEFAULT) {
                view = parent.inflate(R.layout.recyclerview_outline_item, false)
                clickListener = OutlineClickListener()
            } else {
                view = parent.inflate(R.layout.recyclerview_outline_header, false)
                clickListener = CloseDrawerListener()
            }
            return OutlineItemViewHolder(view, clickListener)
        }

        override fun getItemCount(): Int {
            return outlineItems.size
        }


        override fun onBindViewHolder(holder: OutlineItemViewHolder, position: Int) {
            val item = outlineItems[position]
            holder.setTitle(item.name)
            // The page index is zero-based, as computed from the PDFBox page list in
            // onViewCreated.
            holder.setDestination(item.pageNumber)
        }

        override fun getItemViewType(position: Int): Int {
            return VIEW_TYPE_DEFAULT
        }

        inner class OutlineItemViewHolder(val v: View, val listener: View.OnClickListener) :
            RecyclerView.ViewHolder(v) {
            init {
                // An outline row is clickable as a whole; a header reacts only through its close
                // button, if the layout has one.
                if (listener is OutlineClickListener) {
                    v.setOnClickListener(listener)
                } else {
                    if (listener is CloseDrawerListener) {
                        val closerButton =
                            v.findViewById<OnStationCompoundButton>(R.id.outline_header_close_drawer)
                        closerButton?.setOnClickListener(this.listener)
                    }
                }
            }

            fun setTitle(title: String) {
                val titleTextView = v.findViewById<TextView>(R.id.outline_title)
                titleTextView.text = title
            }

            fun setDestination(pageNumber: Int) {
                // Stored as text because OutlineClickListener reads the tag as a String.
                v.tag = pageNumber.toString()
            }
        }
    }

    /**
     * One top-level outline entry: its title and its zero-based page index.
     */
    data class OutlineItem(val name: String, val pageNumber: Int)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        /**
         * Both view models come from the activity's store, so other fragments of that activity
         * share them.
         */
        pdfViewerViewModel =
            ViewModelProvider(requireActivity()).get(PdfViewerViewModel::class.java)
        plansViewModel = ViewModelProvider(requireActivity()).get(PlansViewModel::class.java)
        return inflater.inflate(R.layout.fragment_pdf_viewer, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The arguments take priority; the view model is consulted, and the back-navigation flag
        // set, only when they lack the key.
        fileName = arguments?.getString("file_name") ?: loadFileFromViewModel()
        pdfView = requireView().findViewById(R.id.pdf_view)
        fileName?.let { pdfFileName ->
            if (pdfFileName != "" && pdfFileName.isNotEmpty()) {
                // Saving the name back lets a later view of this fragment reopen the same file
                // without arguments.
                pdfViewerViewModel.fileName = pdfFileName
                // The page-change and bookmark-button lambdas below capture this TinyDB instance.
                val tinyDBForBookmarks = App.ctx.let { it1 -> TinyDB(it1) }
                val bookmarkedPages = tinyDBForBookmarks.getListString(pdfFileName)

                val path = File(currentProjectDirForUser(), pdfFileName)
                // A missing file ends this block early, so no viewer, seek bar, drawer or bookmark
                // listeners are set up; only the back button below still works.
                if (!path.exists()) {
                    toastError("File does not exist. Try downloading again")
                    return@let
                }
                // PDFBox reads the file here only for the page count and the outline; PDFView
                // loads it separately for display.
                doc = PDDocument.load(path)

                requireView().findViewById<RecyclerView>(R.id.left_drawer_recyclerview).layoutManager =
                    LinearLayoutManager(activity!!)

                // The drawer starts out showing the bookmarks list, or the placeholder when none
                // are saved.
                if (bookmarkedPages.isEmpty()) {
                    requireView().findViewById<RecyclerView>(R.id.left_drawer_recyclerview).adapter =
                        NoBookmarksAdapter()
                } else {
                    val tinyDBWithFileNameForBookmarks = App.ctx.let { it1 -> TinyDB(it1) }
                    requireView().findViewById<RecyclerView>(R.id.left_drawer_recyclerview).adapter =
                        BookmarksAdapter(
                            tinyDBWithFileNameForBookmarks.getListString(pdfFileName),
                            pdfFileName
                        )
                }

                // Pages here are zero-based, the same unit used by PDFView's defaultPage and by
                // onPageChange.
                var selectedPageNumber = 0
                // Restore the last viewed page if one was saved
                if (pdfViewerViewModel.pageNumber != -1) {
                    selectedPageNumber = pdfViewerViewModel.pageNumber}

                // Keeps any negative value other than the -1 marker from reaching defaultPage.
                if (selectedPageNumber < 0) {
                    selectedPageNumber = 0
                }

                requireView().findViewById<TextView>(R.id.pdf_name).text = fileName

                // Allows zooming up to twelve times; each page change resets the zoom in
                // onPageChange.
                requireView().findViewById<PDFView>(R.id.pdf_view).maxZoom = 12f

                // Each tap on the page toggles the seek bar area. onPageChange keeps the page
                // counters, seek bar, saved page and bookmark icon in step with the zero-based
                // page it reports.
                pdfView!!
                    .fromFile(path)
                    .pageSnap(true) // snap pages to screen boundaries
                    .pageFling(false) // make a fling change only a single page like ViewPager
                    .autoSpacing(true) // add dynamic spacing to fit each page on its own on the screen
                    .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                    .defaultPage(selectedPageNumber) // open on the restored page
                    .onTap { toggleSeekbar();false }
                    .onPageChange { page, pageCount ->
                        val currentPageNumber = (page + 1)
                        // Example: page index 4 of 20 shows "5 of 20" and puts the seek bar at 5,
                        // inside the 1..20 range set below.
                        requireView().findViewById<TextView>(R.id.page_count).text =
                            "$currentPageNumber of $pageCount"
                        // Setting progress also fires onProgressChanged, which jumps to progress -
                        // 1, the page already on screen.
                        requireView().findViewById<SeekBar>(R.id.pdf_seekbar).progress =
                            currentPageNumber
                        requireView().findViewById<TextView>(R.id.pdf_pages_current).text =
                            "Page $currentPageNumber"
                        // Kept zero-based, the form the bookmark button stores.
                        this.currentPageNumber = page
                        requireView().findViewById<PDFView>(R.id.pdf_view).resetZoom()
                        // Saved so a recreated view reopens on this page through defaultPage.
                        pdfViewerViewModel.pageNumber = page
                        // Change the bookmark button to green if already bookmarked
                        if (tinyDBForBookmarks.getListInt(
                                pdfFileName
                            ).contains(this.currentPageNumber)
                        ) {
                            requireView().findViewById<ImageView>(R.id.bookmark)
                                .setImageResource(R.drawable.button_bookmark_selected)
                        } else {
                            requireView().findViewById<ImageView>(R.id.bookmark)
                                .setImageResource(R.drawable.button_bookmark_unselected)
                        }

                    }
                    .load()

                requireView().findViewById<TextView>(R.id.pdf_pages_current).text =
                    "Page ${if (pdfViewerViewModel.pageNumber != -1) pdfViewerViewModel.pageNumber else 1}"

                // fromUser is not checked, so both drags and the progress set by onPageChange
                // reach jumpTo. Progress runs from 1 to the page count, and 0 is shown as Page 1.
                requireView().findViewById<SeekBar>(R.id.pdf_seekbar)
                    .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(
                            seekBar: SeekBar?,
                            progress: Int,
                            fromUser: Boolean
                        ) {
                            pdfView?.jumpTo(progress - 1)
                            val disPageNumber = if (progress == 0) 1 else progress
                            requireView().findViewById<TextView>(R.id.pdf_pages_current).text =
                                "Page $disPageNumber"
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                    })

                // Initialises PDFBox's Android resources with the application context.
                PDFBoxResourceLoader.init(App.ctx)
                // The seek bar maximum equals the page count, matching the one-based progress that
                // onPageChange sets; it falls back to 1 when doc is null.
                requireView().findViewById<SeekBar>(R.id.pdf_seekbar).max =
                    doc?.numberOfPages ?: 1
                requireView().findViewById<TextView>(R.id.pdf_pages_max).text =
                    "Page ${doc?.numberOfPages ?: 1}"
                // With no outline, the table-of-contents button is greyed and shows a toast when
                // tapped; otherwise the outline's top-level entries are collected.
                val rootBookmark: PDDocumentOutline? = doc?.documentCatalog?.documentOutline
                val drawable: Drawable? =
                    requireView().findViewById<OnStationCompoundButton>(R.id.go_to_t_of_c).getDrawable()
                if (rootBookmark == null) {
                    val color = ContextCompat.getColor(
                        requireView().findViewById<OnStationCompoundButton>(R.id.go_to_t_of_c).context,
                        R.color.light_gray
                    )
                    drawable?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                    requireView().findViewById<OnStationCompoundButton>(R.id.go_to_t_of_c)
                        .setTextColor(color)
                    requireView().findViewById<OnStationCompoundButton>(R.id.go_to_t_of_c)
                        .setOnClickListener {
                            // Display alert message if there is no Table of Contents
                            // for this document
                            Toasty.normal(
                                App.ctx,
                                "There is no table of contents for this document"
                            ).show()
                        }
                } else {
                    val outlineItems: MutableList<OutlineItem> = ArrayList()
                    // Only direct children of the outline root are read, so nested sections are
                    // not listed.
                    for (item in rootBookmark.children()) {

                        if (doc != null && item != null &&
                            item.findDestinationPage(doc) != null
                        ) {
                            val name = item.title
                            val page = item.findDestinationPage(doc)
                            if (page != null) {
                                // indexOf on the PDFBox page list gives a zero-based index, the
                                // form OutlineClickListener passes straight to jumpTo; 1 is used
                                // only if the catalog or page list is null.
                                val pageNumber =
                                    doc?.documentCatalog?.pages?.indexOf(page) ?: 1
                                outlineItems.add(OutlineItem(name, pageNumber))
                            }
                        }
                    }
                    // The button is recoloured and wired only when at least one entry resolved to
                    // a page.
                    if (outlineItems.isNotEmpty()) {
                        kOutlineItems.clear()
                        kOutlineItems.addAll(outlineItems)
                        requireView().findViewById<OnStationCompoundButton>(R.id.go_to_t_of_c)
                            .setTextColor(
                                ContextCompat.getColor(
                                    requireView().findViewById<OnStationCompoundButton>(R.id.go_to_t_of_c).context,
                                    R.color.white
                                )
                            )
                        if (drawable != null) {
                            val color = ContextCompat.getColor(
                                requireView().findViewById<OnStationCompoundButton>(R.id.go_to_t_of_c).context,
                                R.color.onstation_green
                            )
                            drawable.colorFilter =
                                PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                        }

                        // Opening the table of contents swaps the drawer's adapter and header
                        // text; the bookmarks button swaps them back.
                        requireView().findViewById<OnStationCompoundButton>(R.id.go_to_t_of_c)
                            .setOnClickListener {
                                requireView().findViewById<TextView>(R.id.bookmarks_header).text =
                                    "Table of Contents"
                                requireView().findViewById<RecyclerView>(R.id.left_drawer_recyclerview).adapter =
                                    OutlineAdapter(kOutlineItems)
                                requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
                                    .openDrawer(requireView().findViewById<ConstraintLayout>(R.id.left_drawer_root))
                            }
                    }
                }

                // Handles bookmark button

                requireView().findViewById<ImageView>(R.id.bookmark).setOnClickListener {


                    val storage = Storage(App.ctx)

                    // Read afresh on each tap, so the toggle works against what is currently
                    // saved.
                    val bookmarkedPageNumberList = tinyDBForBookmarks.getListString(pdfFileName)
                    fileName?.let { it1 ->
                        val thumbnailPath = App.ctx.filesDir.toString() + "/" + it1.split(
                            "."
                        )[0] + PAGE + currentPageNumber + ".jpg"

                        var createThumbnail = false
                        // Toggles the current page: if absent it is added and a thumbnail follows;
                        // if present it is removed along with its thumbnail.
                        if (!bookmarkedPageNumberList.contains(currentPageNumber.toString())) {
                            bookmarkedPageNumberList.add(currentPageNumber.toString())
                            tinyDBForBookmarks.putListString(
                                pdfFileName,
                                bookmarkedPageNumberList
                            )

                            // The drawer is not rebuilt here; createPdfBitmap refreshes it once
                            // the thumbnail file exists.
                            createThumbnail = true
                            requireView().findViewById<ImageView>(R.id.bookmark)
                                .setImageResource(R.drawable.button_bookmark_selected)
                            requireView().findViewById<ImageView>(R.id.bookmark)
                                .setBackgroundResource(
                                    R.drawable.outline_onstation_green_button
                                )
                        } else {
                            bookmarkedPageNumberList.remove(currentPageNumber.toString())
                            tinyDBForBookmarks.putListString(
                                pdfFileName,
                                bookmarkedPageNumberList
                            )

                            requireView().findViewById<ImageView>(R.id.bookmark)
                                .setImageResource(R.drawable.button_bookmark_unselected)
                            requireView().findViewById<ImageView>(R.id.bookmark)
                                .setBackgroundResource(
                                    R.drawable.outline_onstation_green_button
                                )

                            // Deleting the thumbnail means a later bookmark of the same page
                            // renders a fresh one.
                            if (storage.isFileExist(thumbnailPath)) {
                                storage.deleteFile(thumbnailPath)
                            }

                            // The list is rebuilt right away because no thumbnail work follows a
                            // removal.
                            if (bookmarkedPageNumberList.isEmpty()) {
                                requireView().findViewById<RecyclerView>(R.id.left_drawer_recyclerview).adapter =
                                    NoBookmarksAdapter()
                            } else {
                                requireView().findViewById<RecyclerView>(R.id.left_drawer_recyclerview).adapter =
                                    BookmarksAdapter(bookmarkedPageNumberList, pdfFileName)
                            }
                        }
                        if (createThumbnail) {
                            // Runs asynchronously, so this click handler returns before the
                            // thumbnail is written.
                            createPdfBitmap(pdfFileName, currentPageNumber)
                        }
                    }
                }
            }
            // Handles bookmarks button
            requireView().findViewById<OnStationCompoundButton>(R.id.go_to_bookmarks)
                .setOnClickListener {
                    requireView().findViewById<TextView>(R.id.bookmarks_header).text = "Bookmarks"
                    // Reads TinyDB on each tap so the list includes bookmarks added since the view
                    // was built; the same button both opens and closes the drawer.
                    if (App.ctx.let { it1 -> TinyDB(it1) }.getListString(pdfFileName)
                            .isEmpty()
                    ) {
                        requireView().findViewById<RecyclerView>(R.id.left_drawer_recyclerview).adapter =
                            NoBookmarksAdapter()
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.left_drawer_recyclerview).adapter =
                            BookmarksAdapter(
                                App.ctx.let { it1 -> TinyDB(it1) }.getListString(pdfFileName),
                                pdfFileName
                            )
                    }
                    if (requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
                            .isDrawerOpen(
                                requireView().findViewById<ConstraintLayout>(R.id.left_drawer_root)
                            )
                    ) {
                        requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
                            .closeDrawer(
                                requireView().findViewById<ConstraintLayout>(R.id.left_drawer_root)
                            )
                    } else {
                        requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
                            .openDrawer(
                                requireView().findViewById<ConstraintLayout>(R.id.left_drawer_root)
                            )
                    }
                }
            requireView().findViewById<OnStationCompoundButton>(R.id.bookmarks_header_close_drawer)
                .setOnClickListener {
                    requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
                        .closeDrawer(
                            requireView().findViewById<ConstraintLayout>(R.id.left_drawer_root)
                        )
                }
        }


        // Handles back button
        requireView().findViewById<OnStationCompoundButton>(R.id.back).setOnClickListener {
            pdfViewerViewModel.clearData()
            plansViewModel.wentToPdfViewer = null
                    // The source of the file name decides how to leave: a name from the view model
                    // navigates to the plans fragment, while a name from the arguments goes back
                    // as the system back button would.
                    if (loadedFileFromViewModel)
                        findNavController().navigate(R.id.fragment_plans)
                    else
                        activity?.onBackPressed()
        }


    }

    /**
     * Hides or shows the seek bar and its page-count container together, then flips the flag so
     * the next call reverses this one.
     */
    private fun toggleSeekbar() {
        if (seekBarVisible) {
            requireView().findViewById<SeekBar>(R.id.pdf_seekbar).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.seekbar_page_count_container).visibility =
                View.GONE
        } else {
            requireView().findViewById<SeekBar>(R.id.pdf_seekbar).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.seekbar_page_count_container).visibility =
                View.VISIBLE
        }
        seekBarVisible = !seekBarVisible
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the PDFBox document opened in onViewCreated; doc stays null if the file was
        // missing.
        doc?.close()
    }

    /**
     * Renders one zero-based page to a half-size JPEG thumbnail on the default dispatcher. Back on
     * the main thread, and only if the fragment is still attached, it rebuilds the bookmarks
     * adapter from TinyDB so the new thumbnail appears. It opens the file with the platform
     * PdfRenderer, not the PDFBox document.
     */
    fun createPdfBitmap(fileName: String, number: Int): Job = uiScope.launch {
        val storage = Storage(App.ctx)
        val pdf =
            async(defaultDispatcher) {

                // Example: "site.pdf" with number 3 gives site_PAGE_3.jpg in the files directory,
                // the name the bookmark button deletes.
                val baseFileName = fileName.split(".")[0]
                val fullFileName = "$baseFileName$PAGE$number.jpg"
                val thumbnailPath =
                    App.ctx.filesDir.toString() + "/" + fullFileName
                val file: File = File(currentProjectDirForUser(), fileName)
                val pfd = ParcelFileDescriptor.open(
                    file, ParcelFileDescriptor.MODE_READ_ONLY
                )
                val renderer = PdfRenderer(pfd)

                // openPage takes a zero-based index, the same unit as currentPageNumber.
                val page: PdfRenderer.Page = renderer.openPage(number)

                // Half the page size in each dimension, so a 612×792 page gives a 306×396 bitmap;
                // with no transform the page is scaled to fill it.
                var bitmap = Bitmap.createBitmap(
                    page.width / 2,
                    page.height / 2,
                    Bitmap.Config.ARGB_8888
                )

                // paint to a white background to handle transparency.
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.WHITE)
                canvas.drawBitmap(bitmap, 0f, 0f, null)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                page.close()
                renderer.close()
                // Any existing file with the same name is replaced.
                if (storage.isFileExist(thumbnailPath)) {
                    storage.deleteFile(thumbnailPath)
                }
                storage.createFile(thumbnailPath, bitmap)

            }
        // Waits for the write to finish so the adapter below finds the new thumbnail.
        pdf.await()
        // The scope can outlive the fragment, so the view is touched only while the fragment is
        // still added.
        if (isAdded) {
            val bookmarks = App.ctx.let {
                TinyDB(it).getListString(
                    fileName
                )
            }
            requireView().findViewById<RecyclerView>(R.id.left_drawer_recyclerview).adapter =
                BookmarksAdapter(
                    bookmarks,
                    fileName
                )
        }
    }

    override fun onClick(v: View?) {
        // Same handling as BookmarksClickListener: the one-based tag text minus one gives the page
        // index.
        val pageNumberTag = v?.findViewById<ImageView>(R.id.bookmark_image)?.tag.toString()
        pdfView?.jumpTo(pageNumberTag.toInt() - 1)
        requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
            .closeDrawer(requireView().findViewById<ConstraintLayout>(R.id.left_drawer_root))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    companion object {
        const val TAG = "PdfViewerFragment"
        /**
         * Separator between the base file name and the page index in thumbnail file names.
         */
        const val PAGE = "_PAGE_"
        const val ON_PDF_VIEWER_SCREEN = "on_pdf_viewer_screen"
    }
}
