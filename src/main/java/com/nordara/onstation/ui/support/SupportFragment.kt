/*
 * Builds the support tab from three vertical lists: learn more, get support and community. Each
 * list starts with a header row that opens an explanatory dialog, followed by rows that open
 * pages. Company-site rows join a path suffix to BASE_URL and navigate to an in-app web view
 * destination with the result. Community rows first try the matching installed app and fall back
 * to that web view. One more row launches the store listing, and an icon navigates to a license
 * screen. The last info dialog shown is kept in one nullable field, so its OK button can dismiss
 * it and clear the reference.
 */
package com.nordara.onstation.ui.support

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.pm.PackageManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nordara.onstation.App
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.stringRes
import com.nordara.onstation.toastError

class SupportFragment : Fragment() {

    companion object {
        /**
         * BASE_URL ends in a slash because getUrlForCompanySite joins suffixes with no separator,
         * so every EXTENSION_ suffix must have no leading slash. For example, EXTENSION_BLOG_POSTS
         * yields BASE_URL followed directly by news.
         */
        const val BASE_URL = "https://www.examplecompany.example/"

        const val FACEBOOK_PAGE_ID = "examplecompany"
        /**
         * The page id is embedded at compile time, so changing FACEBOOK_PAGE_ID changes the web
         * fallback and both app link forms built from it in openFacebookAppOrWebViewFragment.
         */
        const val URL_FACEBOOK = "https://www.facebook.com/$FACEBOOK_PAGE_ID"
        const val URL_LINKEDIN = "https://www.linkedin.com/company/1234567"
        const val URL_INSTAGRAM = "https://www.instagram.com/examplecompany/"

        /**
         * These package names pin a view intent to one app and are looked up by exact URL through
         * urlToPackageNameMap.
         */
        const val PACKAGE_NAME_LINKEDIN = "com.linkedin.android"
        const val PACKAGE_NAME_FACEBOOK = "com.facebook.katana"
        const val PACKAGE_NAME_INSTAGRAM = "com.instagram.android"

        // LEARN MORE
        const val EXTENSION_EXPLAINER_VIDEOS = "videos-app"
        const val EXTENSION_PDF_GUIDES = "pdf-guides-app"
        const val EXTENSION_BLOG_POSTS = "news"

        // GET SUPPORT
        const val EXTENSION_CONTACT_US = "get-started"
        const val EXTENSION_REPORT_A_BUG = "support-form"
        const val EXTENSION_REQUEST_A_FEATURE = "request-a-feature"
    }

    private lateinit var viewModel: SupportFragmentViewModel
    /**
     * Set by showInfoDialog and cleared by dismissDialog; only the most recently shown dialog is
     * reachable through it.
     */
    private var infoDialog: AlertDialog? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_support, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(SupportFragmentViewModel::class.java)
    }

    /**
     * Click handlers and lists are set up here, once onCreateView has returned the layout, so
     * requireView() succeeds.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The info icon navigates to the license destination in the navigation graph.
        requireView().findViewById<ImageView>(R.id.info_icon).setOnClickListener {
            findNavController().navigate(R.id.fragment_license)
        }

        setupSupportLists()

        // opens the app's store page
        requireView().findViewById<RelativeLayout>(R.id.rateandreview).setOnClickListener {
            // A market: URI only opens if a store app can handle it, and the catch below turns a
            // missing handler into a toast instead of a crash.
            val uri = Uri.parse("market://details?id=com.nordara.onstation")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) { // no app store on this device
                toastError("Unable to open the app store.")
            }
        }

    }

    /**
     * Each list is built on its own. In each one, the first row is a header whose click shows an
     * info dialog instead of opening a page.
     */
    private fun setupSupportLists() {
        setupLearnMoreRecyclerview()
        setupGetSupportRecyclerview()
        setupCommunityRecyclerview()
    }

    private fun setupLearnMoreRecyclerview() {
        // This lookup has no null guard, unlike the other two builders, so the layout must contain
        // this list.
        val view = requireView().findViewById<RecyclerView>(R.id.learn_more_recyclerview)
        // The header row uses a localized string and the info icon on the right. The other rows
        // use fixed English labels, the shared arrow on the right and their own left icon.
        val dataset = ArrayList<SupportListItemData>()
        dataset.add(SupportListItemData(
                textContent = stringRes(R.string.support_tab_header_learn_more),
                clickListener = View.OnClickListener {
                    showInfoDialog(
                            R.string.support_tab_header_learn_more,
                            R.string.learn_more_info_dialog)
                },
                rightIcon = R.drawable.icon_info_white
        ))
        dataset.add(SupportListItemData(
                "Explainer Videos",
                View.OnClickListener { openUrlInWebViewFragment(getUrlForCompanySite(EXTENSION_EXPLAINER_VIDEOS)) },
                getArrowDrawableId(),
                R.drawable.icon_explainer_videos
        ))
        dataset.add(SupportListItemData(
                "PDF Guides",
                View.OnClickListener { openUrlInWebViewFragment(getUrlForCompanySite(EXTENSION_PDF_GUIDES)) },
                getArrowDrawableId(),
                R.drawable.icon_pdf_guides
        ))
        dataset.add(SupportListItemData(
                "Blog Posts",
                View.OnClickListener { openUrlInWebViewFragment(getUrlForCompanySite(EXTENSION_BLOG_POSTS)) },
                getArrowDrawableId(),
                R.drawable.icon_blog_posts
        ))
        setupRecyclerView(view, dataset)
    }

    private fun setupGetSupportRecyclerview() {
        // If the layout has no such RecyclerView, the method returns without building this list.
        val view = requireView().findViewById<RecyclerView>(R.id.get_support_recyclerview) ?: return

        val dataset = ArrayList<SupportListItemData>()
        dataset.add(SupportListItemData(
                textContent = stringRes(R.string.support_tab_header_get_support),
                clickListener = View.OnClickListener {
                    showInfoDialog(
                            R.string.support_tab_header_get_support,
                            R.string.get_support_info_dialog
                    )
                },
                rightIcon = R.drawable.icon_info_white
        ))
        // The URL is built inside the listener, so BASE_URL and the suffix are joined only when
        // the row is tapped.
        dataset.add(SupportListItemData(
                "Contact Us",
                View.OnClickListener { openUrlInWebViewFragment(getUrlForCompanySite(EXTENSION_CONTACT_US)) },
                getArrowDrawableId(),
                R.drawable.icon_contact_us
        ))
        dataset.add(SupportListItemData(
                "Report A Bug",
                View.OnClickListener { openUrlInWebViewFragment(getUrlForCompanySite(EXTENSION_REPORT_A_BUG)) },
                getArrowDrawableId(),
                R.drawable.icon_report_a_bug
        ))
        dataset.add(SupportListItemData(
                "Request A Feature",
                View.OnClickListener { openUrlInWebViewFragment(getUrlForCompanySite(EXTENSION_REQUEST_A_FEATURE)) },
                getArrowDrawableId(),
                R.drawable.icon_request_a_feature
        ))

        setupRecyclerView(view, dataset)
    }

    private fun setupCommunityRecyclerview() {
        // This uses the same null guard as the get-support list.
        val view = requireView().findViewById<RecyclerView>(R.id.community_recyclerview) ?: return

        val dataset = ArrayList<SupportListItemData>()
        dataset.add(SupportListItemData(
                textContent = stringRes(R.string.support_tab_header_community),
                clickListener = View.OnClickListener {
                    showInfoDialog(
                            R.string.support_tab_header_community,
                            R.string.community_info_dialog
                    )
                },
                rightIcon = R.drawable.icon_info_white
        ))
        // Instagram and LinkedIn go through openAppOrWebViewFragment, while Facebook takes its own
        // path, which checks the installed app's version code.
        dataset.add(SupportListItemData(
                "Instagram",
                View.OnClickListener { openAppOrWebViewFragment(URL_INSTAGRAM) },
                getArrowDrawableId(),
                R.drawable.icon_brand_instagram
        ))
        dataset.add(SupportListItemData(
                "Facebook",
                View.OnClickListener { openFacebookAppOrWebViewFragment() },
                getArrowDrawableId(),
                R.drawable.icon_brand_facebook
        ))
        dataset.add(SupportListItemData(
                "LinkedIn",
                View.OnClickListener { openAppOrWebViewFragment(URL_LINKEDIN) },
                getArrowDrawableId(),
                R.drawable.icon_brand_linkedin
        ))
        setupRecyclerView(view, dataset)
    }

    /**
     * Nothing happens when the fragment has no context. Otherwise, a new LinearLayoutManager
     * (vertical by default) and a new adapter replace whatever the RecyclerView held before.
     */
    private fun setupRecyclerView(recyclerView: RecyclerView, items: List<SupportListItemData>) {
        context?.let {
            recyclerView.layoutManager = LinearLayoutManager(it)
            recyclerView.adapter = SupportTabRecyclerviewAdapter(items)
        }
    }

    /**
     * This is plain string concatenation with no separator and no encoding.
     */
    private fun getUrlForCompanySite(urlExtension: String): String {
        return BASE_URL + urlExtension
    }

    /**
     * Navigates to the fragment_webview destination, with the address in the argument bundle under
     * the "destination" key.
     */
    private fun openUrlInWebViewFragment(url: String) {
        val args = Bundle()
        args.putString("destination", url)
        findNavController().navigate(R.id.fragment_webview, args)
    }

    /**
     * Lookups use the exact URL string, so a URL not listed here maps to null.
     */
    private val urlToPackageNameMap = hashMapOf(
            URL_INSTAGRAM to PACKAGE_NAME_INSTAGRAM,
            URL_FACEBOOK to PACKAGE_NAME_FACEBOOK,
            URL_LINKEDIN to PACKAGE_NAME_LINKEDIN
    )

    private fun openAppOrWebViewFragment(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            // For a URL missing from the map, setPackage receives null, which leaves the intent
            // unpinned so any capable app may handle it.
            intent.setPackage(urlToPackageNameMap[url])
            startActivity(intent)
        } catch (e: ActivityNotFoundException) { // app is not installed so open in webview
            openUrlInWebViewFragment(url)
        }

    }

    /**
     * The link form is chosen by the installed Facebook app's version code. If that package is
     * absent, getPackageInfo throws NameNotFoundException and the page opens in the in-app web
     * view instead.
     */
    private fun openFacebookAppOrWebViewFragment() {

        val pm = App.ctx.packageManager
        try {
            val versionCode: Long
            // API 28 and later provide the 64-bit longVersionCode. Older releases only have the
            // deprecated int versionCode, which is widened here so both branches produce a Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pInfo = pm.getPackageInfo(PACKAGE_NAME_FACEBOOK, 0)
                versionCode = pInfo.longVersionCode
            } else {
                val pInfo = pm.getPackageInfo(PACKAGE_NAME_FACEBOOK, 0)
                @Suppress("DEPRECATION")
                versionCode = pInfo.versionCode.toLong()
            }
            if (versionCode >= 3002850) { //newer versions of fb app
                openWebPage("fb://facewebmodal/f?href=$URL_FACEBOOK")
            } else { //older versions of fb app
                openWebPage("www.facebook.com/$FACEBOOK_PAGE_ID")

            }

        } catch (e: PackageManager.NameNotFoundException) {
            openUrlInWebViewFragment(URL_FACEBOOK)
        }
    }

    fun openWebPage(url: String) {
        var webpage = Uri.parse(url)

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            webpage = Uri.parse("http://$url")
            System.out.println("@WEBPAGE  $webpage")
        }
        val intent = Intent(Intent.ACTION_VIEW, webpage)
        if (intent.resolveActivity(App.ctx.packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Fills the shared dialog layout with the given title and message string resources, explicitly
     * makes the title and OK button visible, and shows the dialog on a translucent black window
     * background.
     */
    private fun showInfoDialog(titleStringId: Int, messageStringId: Int) {
        // The parent is null because the dialog supplies the container through setView.
        val dialogLayout = layoutInflater.inflate(R.layout.onstation_dialog, null)

        val titleTextView = dialogLayout.findViewById<TextView>(R.id.onstation_dialog_title)
        titleTextView.visibility = View.VISIBLE
        titleTextView.text = stringRes(titleStringId)

        val messageTextView = dialogLayout.findViewById<TextView>(R.id.onstation_dialog_message)
        messageTextView.text = stringRes(messageStringId)

        val positiveButton = dialogLayout.findViewById<TextView>(R.id.positive_button)
        positiveButton.visibility = View.VISIBLE
        positiveButton.text = stringRes(R.string.ok)


        // This is the same view as positiveButton. Dismissing through dismissDialog also clears
        // infoDialog.
        val okTextView = dialogLayout.findViewById<TextView>(R.id.positive_button)
        okTextView.setOnClickListener {
            dismissDialog()
        }

        // Throws NullPointerException when the fragment has no activity. With setCancelable(true)
        // the back key can close the dialog, and that path leaves infoDialog set.
        infoDialog = AlertDialog.Builder(activity ?: throw NullPointerException())
                .setCancelable(true)
                .setView(dialogLayout)
                .create()
        // The window exists once create() has run, so the background is replaced before show().
        infoDialog!!.window
                ?.setBackgroundDrawable(
                        ColorDrawable(
                                ContextCompat.getColor(
                                        App.ctx,
                                        R.color.black_with_transparency
                                )
                        )
                )
        // The cast throws ClassCastException if the host activity is not MainActivity.
        infoDialog!!.show()
        (activity as MainActivity).setDialog75PercentWidth(infoDialog!!)
    }

    /**
     * When no dialog is held, this only sets the field to null.
     */
    private fun dismissDialog() {
        infoDialog?.dismiss()
        infoDialog = null
    }

    /**
     * Every page-opening row uses this same right-hand arrow icon.
     */
    private fun getArrowDrawableId() = R.drawable.icon_support_tab_item_right_arrow
}
