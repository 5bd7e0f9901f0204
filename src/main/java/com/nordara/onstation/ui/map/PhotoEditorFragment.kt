/*
 * Runs a photo annotation screen where the user adds text or freehand strokes in one of four
 * colors to a photo or drawable, while a station finder panel shows the alignment, station and
 * offset worked out from GPS fixes. Location broadcasts drive the flow. The first broadcast builds
 * the map from the project's alignment index CSV and the last stored position, and every broadcast
 * then checks the project limits and may rerun setupStationFinder, which is throttled unless
 * forceStationFinderUpdate is set. Once the map finishes drawing it is exported to bitmapCenter,
 * and saveImage waits for that snapshot before handing the editor output to
 * PhotoEditorSaveListener. The alignment choice is shared through chosenAlignment,
 * ambiguousAlignment and the view model's explicit-choice flag, which the station labels and the
 * SingleChoiceAdapter pickers set.
 */
package com.nordara.onstation.ui.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.DrawStatus
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleRenderer
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.nordara.onstation.App
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.clear
import com.nordara.onstation.data.AlignmentIndex
import com.nordara.onstation.data.CSVFile
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.fullTrim
import com.nordara.onstation.getDp
import com.nordara.onstation.inflate
import com.nordara.onstation.log
import com.nordara.onstation.runDebug
import com.nordara.onstation.service.LocationUpdatesService
import com.nordara.onstation.stringRes
import com.nordara.onstation.toastError
import com.nordara.onstation.ui.home.ProjectsViewModel
import com.nordara.onstation.utils.DistanceComparator
import com.nordara.onstation.views.OnStationCompoundButton
import com.snatik.storage.Storage
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.PhotoEditorView
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import kotlin.jvm.internal.Ref

class PhotoEditorFragment : Fragment() {
    companion object {
        /**
         * Selectors passed to enableColor. They are indices, not color values; enableColor maps
         * them to Color.RED, BLUE, YELLOW and MAGENTA.
         */
        private const val RED = 0
        private const val BLUE = 1
        private const val YELLOW = 2
        private const val MAGENTA = 3

        /**
         * Action passed to saveImage and on to PhotoEditorSaveListener. SEND is used when opened from
         * chat.
         */
        internal const val SAVE = 0
        internal const val SEND = 1

        /**
         * Request code matched in onActivityResult. A result with this code disposes the map,
         * restores the soft input mode and pops this screen.
         */
        internal const val SHARE_IMAGE_CODE = 5

        /**
         * Applied to the editor once, right after it is built in onViewCreated.
         */
        private const val BRUSH_SIZE = 7F

        /**
         * Argument keys read in onCreateView. A missing KEY_DRAWABLE reads as 0, which the code
         * treats as no drawable.
         */
        const val KEY_DRAWABLE = "drawable"
        const val KEY_PATH = "image_path"
        const val KEY_GALLERY = "key_gallery"
    }

    /**
     * Serves as both the image source and the save target: saveImage writes the edited image to
     * this same path, so an opened photo is written over. An empty value is replaced in
     * onViewCreated by a new random .jpg path.
     */
    private var photoPath = ""
    /**
     * A value of 0 means no drawable was passed, so nothing is set on the editor view.
     */
    private var drawableId = 0
    private var photoEditor: PhotoEditor? = null
    /**
     * True while the text field is in use. A tap on the photo closes the keyboard only while this
     * is set.
     */
    private var userIsEnteringText = false
    private var isAddTextMode = false
    /**
     * Holds the four swatch views. drawingGroup holds them plus the undo control, so the whole
     * palette is shown and hidden as one.
     */
    private val colors = ArrayList<ImageView>()
    private val drawingGroup = ArrayList<ImageView>()
    /**
     * Holds the last color picked by enableColor; setNewEnabledBrushColor pushes it to the editor
     * brush.
     */
    private var currentColor: Int = Color.BLACK
    private var isDrawingMode = false
    /**
     * Snapshot of the text field, taken on each focus change, both when focus is gained and when
     * it is lost.
     */
    var currentEnteredText = ""
    /**
     * Reading in the form alignment + " @ Sta. " + station text. setupStationFinder builds it, and
     * the receiver clears it to empty when a fix falls outside the project limits.
     */
    var currentStationFinderReadingForImage = ""
    /**
     * Whether the last checked position lay inside the project box. setupMap and the receiver set
     * it, and saveImage passes its value at that moment to the save listener.
     */
    private var isOnProject = false
    /**
     * Latest fix from the location broadcast. Until it is non-null, setupStationFinder only hides
     * the unavailable group and stops.
     */
    private var userLocation: Location?= null


    private var currentStationText = ""
    /**
     * Empty means no alignment has been picked. Any other value limits setupStationFinder to that
     * alignment's points and suppresses the choose-alignment prompt.
     */
    var chosenAlignment = ""
    private var currentStationAlignment = ""
    /**
     * Guards against starting a second map export while one is still running.
     */
    var makingImage = false
    /**
     * Set by saveImage when it must wait for the map snapshot. The export's done listener then
     * calls saveImage again.
     */
    var saveWhenDone = false
    /**
     * True while the two closest points belong to different alignments and none has been chosen.
     * The save button refuses to save in this state.
     */
    var ambiguousAlignment = false
    /**
     * Only the latest alignment picker is kept, and dismissChooseAlignmentDialog acts on that one
     * alone.
     */
    var mostRecentChooseAlignmentDialog: AlertDialog? = null
    /**
     * Option drawn in green by SingleChoiceAdapter. Each new adapter clears it.
     */
    var mostRecentClickedAlignment = ""
    internal var savingImageDialog: AlertDialog? = null
    /**
     * Map snapshot. It stays null until the first completed draw has been exported; once it is
     * set, no further exports start.
     */
    var bitmapCenter: Bitmap? = null
    /**
     * When true, setupStationFinder skips every call that is not forced through
     * forceStationFinderUpdate.
     */
    var stopSetup = false
    /**
     * One-shot flag. The next setupStationFinder call skips the throttle and the stopSetup check,
     * then resets it.
     */
    var forceStationFinderUpdate = false
    private var cancelledAlignmentSelection = false
    /**
     * Parsed from the stored last location by getLastUpdatedGpsCoordinates. Both are 0.0 when
     * nothing usable is stored.
     */
    private var lastLatitude: Double? = null
    private var lastLongitude: Double? = null
    /**
     * Bounding box of the alignment index points, set by setupMap. Longitude is padded by 0.005
     * degrees on each side.
     */
    private var kLatMax = 0.0
    private var kLatMin = 0.0
    private var kLongMax = 0.0
    private var kLongMin = 0.0
    /**
     * Time in ms of the last station finder run that got past the throttle. 0 means it has never
     * run.
     */
    private var lastUpdate: Long = 0L
    var mapView: MapView? = null
    lateinit var viewModel: PhotoEditorViewModel
    /**
     * Set from the arguments. It picks Send or Save for the button label, the dialog title and the
     * action passed to saveImage.
     */
    var navigatedFromChatFragment = false
    /**
     * Altitude of the latest fix in meters. It is shown in feet only when the use-user-location
     * setting is on.
     */
    private var elevationInMeters = 0.0
    private var mapViewModel: MapViewModel? = null
    /**
     * Set by setupMap once a map is built. setupStationFinder reads its extent, so the receiver
     * does not call it while this is null.
     */
    private var kInitialViewpoint: Viewpoint? = null

    /**
     * Private and set at the start of setupMap without ever being reset, so the receiver builds
     * the map only on its first broadcast.
     */
    private var settingUpMap = false
    /**
     * Degrees applied to the photo view. It only moves off 0 on the Samsung path, driven by EXIF
     * orientation.
     */
    private var rotate = 0F

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Arguments are optional. Without them photoPath stays empty and drawableId stays 0, so a
        // new image path is generated in onViewCreated.
        arguments?.let {
            if (it.getString(KEY_PATH) != null){
                photoPath = it.getString(KEY_PATH)!!
            }

            drawableId = it.getInt(KEY_DRAWABLE)
            // Read under ChatFragment's key. A missing value reads as false, which gives the Save
            // behavior.
            navigatedFromChatFragment = it.getBoolean(ChatFragment.NAVIGATED_FROM_CHAT_FRAGMENT)

        }
        // Activity-scoped, so the map screen and this screen share location flags.
        mapViewModel = ViewModelProvider(requireActivity()).get(
            MapViewModel::class.java
        )

        return inflater.inflate(R.layout.fragment_photo_editor, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment. It holds userExplicitlyChoseAlignment, which setupStationFinder
        // and the alignment pickers read and write.
        viewModel = ViewModelProvider(this).get(PhotoEditorViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps the layout fixed while the keyboard is open. The share result handler switches the
        // window back to ADJUST_RESIZE.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        // The editor and the saving dialog are built only when a context is present. Later code
        // reaches both through safe calls.
        context?.let {

            val textTypeface =
                ResourcesCompat.getFont(it, R.font.ubuntu_regular)

            // The editor wraps the PhotoEditorView from the layout, uses the bundled Ubuntu font
            // for text and lets the user scale text by pinching.
            photoEditor = PhotoEditor.Builder(it, requireView().findViewById(R.id.photo_editor_view))
                .setDefaultTextTypeface(textTypeface)
                .setPinchTextScalable(true)
                .build()

            photoEditor?.brushSize = BRUSH_SIZE

            val spinnerContainer =
                layoutInflater.inflate(R.layout.onstation_simple_dialog, null)
            // The dialog title follows the same chat flag that decides between SEND and SAVE.
            spinnerContainer.findViewById<TextView>(R.id.onstation_simple_dialog_title).text = if
                    (navigatedFromChatFragment) {
                "Creating image..."
            } else {
                "Saving image..."
            }
            // Not cancelable, so the user cannot dismiss it while saving runs.
            // showSavingImageDialog is what shows it.
            savingImageDialog =
                AlertDialog.Builder(it)
                    .setView(spinnerContainer)
                    .setCancelable(false).create()

        }

        // Each row of MapFragment.csv with two entries hides the station finder layout, and each
        // row with four shows the unavailable state. Rows of any other size are ignored.
        MapFragment.csv?.let {
            for (list in it){
                if(list.size == 2) {
                    requireView().findViewById<ConstraintLayout>(R.id.station_finder_layout).visibility = View.GONE
                } else if (list.size == 4) {
                    showStationingUnavailable()
                }
            }
        }
        // This view gets its map later, from setupMap.
        mapView = requireView().findViewById(R.id.map_view)
        (activity as MainActivity?)?.hideNavView()

        // Order follows the color constants: red, blue, yellow, purple.
        colors.addAll(
            mutableListOf<ImageView>(
                requireView().findViewById(R.id.red),
                requireView().findViewById(R.id.blue),
                requireView().findViewById(R.id.yellow),
                requireView().findViewById(R.id.purple)
            )
        )

        drawingGroup.addAll(colors)
        drawingGroup.add(requireView().findViewById(R.id.drawing_undo))

        // Makes sure the Pictures/OnStation folder exists before a new image path under it is
        // generated.
        val externalPathPictures = Storage(App.ctx).getExternalStorageDirectory("Pictures/OnStation/")
        val folderPictures = File(externalPathPictures)
        if(!folderPictures.exists()){
            folderPictures.mkdirs()
        }

        // For a given path, creates the parent folders if the file is not there yet. An empty path
        // has no parent, so nothing is created.
        val photoPathFile = File(photoPath)
        val photoPathFileParentFile = photoPathFile.parentFile
        if (photoPathFileParentFile != null) {
            if (!photoPathFileParentFile.exists()) {
                photoPathFileParentFile.delete()
            }
        }
        if (!photoPathFile.exists()) {
            photoPathFile.parentFile?.mkdirs()
        }

        // A given path is loaded as the photo. Otherwise a new file name is generated and a passed
        // drawable, if any, is shown.
        if(photoPath.isNotEmpty()) {
            requireView().findViewById<PhotoEditorView>(R.id.photo_editor_view).source.setImageURI(
                Uri.fromFile(File(photoPath))
            )

            val manufacturer = Build.MANUFACTURER
            println("dev123  $manufacturer")


            // equals is case-sensitive, so only a manufacturer string of exactly lower-case
            // samsung takes the EXIF route. The orientation tag maps to 90, 180 or 270; any other
            // tag value, or a read failure caught below, leaves rotate at its current value.
            if (manufacturer.equals("samsung")){
                println("123$rotate")

                try {
                    val file: File = File(photoPath)
                    val exif = ExifInterface(file.absolutePath)
                    val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90F
                        ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180F
                        ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270F
                    }
                    Log.i("RotateImage", "Exif orientation: $orientation")
                    Log.i("RotateImage", "Rotate value: $rotate")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val photoEditorView = requireView().findViewById<PhotoEditorView>(R.id.photo_editor_view)
                // Rotates only the displayed source view; no file is written at this step.
                photoEditorView.source.rotation = rotate
            } else {
                // On every other manufacturer the photo is shown unrotated.
                rotate = 0f
                //Do nothing with same rotation

                //rotate gallery photo;
                val photoEditorView =
                    requireView().findViewById<PhotoEditorView>(R.id.photo_editor_view)
                photoEditorView.source.rotation = (rotate)
            }

        } else {
            // A random UUID name makes each fresh image a separate file. saveImage later writes to
            // this path.
            photoPath = Storage(App.ctx).getExternalStorageDirectory("Pictures/OnStation") + "/" + UUID.randomUUID() + ".jpg"


            // With drawableId 0 the editor view is left empty.
            if(drawableId != 0) {
                requireView().findViewById<PhotoEditorView>(R.id.photo_editor_view).source.setImageDrawable(
                    ActivityCompat.getDrawable(App.ctx, drawableId)
                )
            }
        }

        // Cancel closes the keyboard and clears the image location request. It stops location
        // updates only if the user did not turn location on and the service is running, then
        // navigates back.
        requireView().findViewById<OnStationCompoundButton>(R.id.cancel).setOnClickListener {
            activity?.let {
                // The keyboard is closed twice: once through the app helper and once through
                // InputMethodManager with HIDE_IMPLICIT_ONLY.
                MainActivity.forceHideKeyboard(it)
                val inputManager = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val binder = view.windowToken
                inputManager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_IMPLICIT_ONLY)
                val mapViewModel = ViewModelProvider(it).get(
                    MapViewModel::class.java)
                // gettingLocationForImage lives in the activity-scoped MapViewModel, so it stays
                // cleared for any other screen of the activity that reads it.
                mapViewModel.gettingLocationForImage = false
                if(!mapViewModel.locationEnabledByUser) {
                    if (LocationUpdatesService.RUNNING) {
                        (it as MainActivity).removeLocationUpdates()
                    }
                }
                it.onBackPressed()
            }
        }
        // From chat, the save button reads Send and shows the back icon turned 180 degrees.
        if (navigatedFromChatFragment) {
            requireView().findViewById<OnStationCompoundButton>(R.id.save).setText("Send")
            requireView().findViewById<OnStationCompoundButton>(R.id.save).setImageWithRotation(R.drawable.button_back, 180F)
        }
        // Saving is blocked while two alignments compete and none is chosen.
        requireView().findViewById<OnStationCompoundButton>(R.id.save).setOnClickListener {
            if (ambiguousAlignment) {
                toastError("Please select an alignment.")
            } else {
                if (navigatedFromChatFragment) {
                    saveImage(SEND)
                } else {
                    saveImage(SAVE)
                }
            }
        }

        // Toggles text mode. Whatever the result, drawing mode is switched off along with its
        // icon, palette and brush.
        requireView().findViewById<ImageView>(R.id.add_text).setOnClickListener {
            isAddTextMode = !isAddTextMode
            if (isAddTextMode) {
                enableAddTextIcon()
                showTextInput()
            } else {
                disableAddTextIcon()
                hideTextInput()
            }
            isDrawingMode = false
            disableDrawingIcon()
            hideDrawingGroup()
            photoEditor?.setBrushDrawingMode(false)
        }

        // Toggles drawing mode and the brush together. Text mode always ends, and an empty text
        // field is hidden.
        requireView().findViewById<ImageView>(R.id.draw).setOnClickListener {
            isDrawingMode = !isDrawingMode
            photoEditor?.setBrushDrawingMode(isDrawingMode)
            if (isDrawingMode) {
                hideTextInput()
                enableDrawingIcon()
                showDrawingGroup()
            } else {
                disableDrawingIcon()
                hideDrawingGroup()
            }
            isAddTextMode = false
            disableAddTextIcon()
            val enterText = requireView().findViewById<EditText>(R.id.enter_text)
            if (enterText.editableText.toString().isEmpty()) {
                hideTextInput()
                requireView().findViewById<EditText>(R.id.enter_text).visibility = View.GONE
            }
        }

        // Focusing the text field forces text mode and turns drawing off if it was on. Both
        // gaining and losing focus store the current text.
        requireView().findViewById<EditText>(R.id.enter_text).onFocusChangeListener =
            object: View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        userIsEnteringText = true
                        isAddTextMode = true
                        currentEnteredText = (v as EditText).text.toString()
                        if (isDrawingMode) {
                            isDrawingMode = false
                            disableDrawingIcon()
                            hideDrawingGroup()
                            photoEditor?.setBrushDrawingMode(false)
                        }
                        enableAddTextIcon()
                    } else {
                        currentEnteredText = (v as EditText).text.toString()
                    }
                }

            }
        // A tap on the photo while typing closes the keyboard and leaves text mode. A field with
        // no text is also hidden.
        requireView().findViewById<PhotoEditorView>(R.id.photo_editor_view).setOnClickListener {
            if (userIsEnteringText) {
                activity?.let {
                    MainActivity.hideKeyboardFromEditText(
                        requireView().findViewById<EditText>(R.id.enter_text),
                        it
                    )
                }
                val enteredText = requireView().findViewById<EditText>(R.id.enter_text).editableText.toString()
                disableAddTextIcon()
                isAddTextMode = false
                userIsEnteringText = false
                if (enteredText.isNotEmpty()) {
                    hideTextInput()

                } else {
                    hideTextInput()
                    requireView().findViewById<EditText>(R.id.enter_text).visibility = View.GONE
                }
            }
        }

        // The undo control belongs to drawingGroup. It calls the editor's clearAllViews, so one
        // tap removes all views the editor has added.
        requireView().findViewById<ImageView>(R.id.drawing_undo).setOnClickListener {
            photoEditor?.clearAllViews()
        }

        // Each swatch selects its color; the purple view maps to MAGENTA.
        requireView().findViewById<ImageView>(R.id.red).setOnClickListener {
            enableColor(RED)
        }
        requireView().findViewById<ImageView>(R.id.yellow).setOnClickListener {
            enableColor(YELLOW)
        }
        requireView().findViewById<ImageView>(R.id.blue).setOnClickListener {
            enableColor(BLUE)
        }
        requireView().findViewById<ImageView>(R.id.purple).setOnClickListener {
            enableColor(MAGENTA)
        }

        // Starts with red selected and drawing off, so the editor opens in neither mode.
        enableColor(RED)
        photoEditor?.setBrushDrawingMode(false)

        // Capitalizes sentences, shows a Done key that closes the input and allows up to 10 lines.
        requireView().findViewById<EditText>(R.id.enter_text).setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        requireView().findViewById<EditText>(R.id.enter_text).setImeActionLabel(stringRes(R.string.done),
            EditorInfo.IME_ACTION_DONE)
        requireView().findViewById<EditText>(R.id.enter_text).imeOptions =
            EditorInfo.IME_ACTION_DONE
        requireView().findViewById<EditText>(R.id.enter_text).maxLines = 10
        requireView().findViewById<EditText>(R.id.enter_text).setOnEditorActionListener(object :
            TextView.OnEditorActionListener{
            // Only the Done action is consumed. Other actions return false so their default
            // handling runs.
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideTextInput()
                    return true
                }
                return false
            }
        })
    }

    override fun onStart() {
        super.onStart()
    }


    /**
     * The location receiver is registered only while the screen is resumed and is removed in
     * onPause, so station updates stop when the screen is not in front.
     */
    override fun onResume() {
        super.onResume()
        mapView?.resume()
        LocalBroadcastManager.getInstance(App.ctx).registerReceiver(
            kGpsLocationReceiver, IntentFilter(LocationUpdatesService.ACTION_BROADCAST))
    }

    /**
     * Returning from the share flow disposes the map, restores ADJUST_RESIZE for the activity
     * window, applies the same location shutdown as cancel and pops this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            SHARE_IMAGE_CODE -> {
                mapView?.dispose()
                activity?.let {
                    it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    val mapViewModel = ViewModelProvider(it).get(
                        MapViewModel::class.java)
                    mapViewModel.gettingLocationForImage = false
                    if(!mapViewModel.locationEnabledByUser) {
                        if (LocationUpdatesService.RUNNING) {
                            (it as MainActivity).removeLocationUpdates()
                        }
                    }
                }
                findNavController().popBackStack()
            }
        }
    }

    /**
     * The map is paused before the base call, and the receiver is unregistered after it. This
     * unregister pairs with the register in onResume.
     */
    override fun onPause() {
        mapView?.pause()
        super.onPause()
        LocalBroadcastManager.getInstance(App.ctx).unregisterReceiver(kGpsLocationReceiver)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // Disposes the map here as well; on the share path onActivityResult has already disposed
        // it once.
        mapView?.dispose()
        super.onDestroy()
    }

    /**
     * Enabled look: the active text icon with no padding and no background.
     */
    private fun enableAddTextIcon() {
        requireView().findViewById<ImageView>(R.id.add_text).setImageDrawable(
            ActivityCompat.getDrawable(App.ctx, R.drawable.icon_text_mode_enabled)
        )
        requireView().findViewById<ImageView>(R.id.add_text).setPadding(0,0,0,0)
        requireView().findViewById<ImageView>(R.id.add_text).background = null

    }

    /**
     * Restores the idle text icon inside a black circle with 40 dp padding on every side.
     */
    private fun disableAddTextIcon() {
        requireView().findViewById<ImageView>(R.id.add_text).setImageDrawable(
            ActivityCompat.getDrawable(App.ctx, R.drawable.button_text)
        )
        requireView().findViewById<ImageView>(R.id.add_text).setPadding(getDp(40),getDp(40),getDp(40),getDp(40))
        requireView().findViewById<ImageView>(R.id.add_text).background = ActivityCompat.getDrawable(App.ctx, R.drawable.black_circle)
    }

    /**
     * Drawing mode shows the black icon on the green circle; disableDrawingIcon puts back the idle
     * icon on black.
     */
    private fun enableDrawingIcon() {
        requireView().findViewById<ImageView>(R.id.draw).setImageDrawable(
            ActivityCompat.getDrawable(App.ctx, R.drawable.icon_draw_black)
        )
        requireView().findViewById<ImageView>(R.id.draw).background = ActivityCompat.getDrawable(App.ctx,
                R.drawable.onstation_green_circle)
    }

    private fun disableDrawingIcon() {
        requireView().findViewById<ImageView>(R.id.draw).setImageDrawable(
            ActivityCompat.getDrawable(App.ctx, R.drawable.icon_draw)
        )
        requireView().findViewById<ImageView>(R.id.draw).background = ActivityCompat.getDrawable(App.ctx, R.drawable.black_circle)
    }

    /**
     * Shows the dialog with a transparent window background and clears the not-focusable and
     * alt-focusable-IM flags on its window. MainActivity then sets it to 75 percent width.
     */
    private fun showSavingImageDialog() {
        savingImageDialog?.show()
        savingImageDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        savingImageDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        savingImageDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        (activity as MainActivity?)?.setDialog75PercentWidth(savingImageDialog)
    }

    internal fun saveImage(action: Int) {
        // The map snapshot is stamped on the image, so saving waits for it while a map is set.
        // The export's done listener calls saveImage again while saveWhenDone is set. With no map
        // (no enabled project, no alignment index file or no GPS fix yet) the image is saved
        // without the snapshot.
        if (bitmapCenter == null && mapView?.map != null) {
            //map snapshot not ready yet, save once it is
            saveWhenDone = true
            log { "saveImage: screenshot not ready" }
            showSavingImageDialog()
            return
        }
        // Clearing the flag here stops the export listener from calling saveImage a second time.
        saveWhenDone = false
        // The dialog is shown unless it is already up from the waiting path, so it is not shown
        // twice.
        if(savingImageDialog != null) {
            if(!savingImageDialog!!.isShowing) {
                showSavingImageDialog()
            }
        }
        // The output goes to photoPath itself, written over the source file when one was opened.
        val filePath = photoPath
        val completeFile = File(photoPath)
        // isOnProject is read once here, so location updates that arrive during the save do not
        // change what this save uses.
        val captureStationAlignmentOnProject = isOnProject
        val displayMetrics = App.ctx.resources.displayMetrics
        val density = displayMetrics.density
        //resizing station / alignment label
        var textSize = 40
        // Label sizes follow the screen density. For example, density 2.0 falls in (1.5, 2.0] and
        // gives 32 for both text sizes and 19 for elevationXSpot, while 0.75 gives 10, 10 and 8. A
        // density matching no range, such as 0.8 or 3.5, takes the final else values of 40, 40 and
        // 30.
        if(density == 0.75F) {
            textSize = 10
        } else if(density >= 1.0F && density < 1.5F) {
            textSize = 15
        } else if(density == 1.5F) {
            textSize = 26
        } else if(density > 1.5F && density <= 2.0F) {
            textSize = 32
        } else if(density > 2.0F && density <= 3.0F) {
            textSize = 36
        } else {
            textSize = 40
        }
        //resize stationing label
        var stationInTextSize = 40
        if(density == 0.75F) {
            stationInTextSize = 10
        } else if(density >= 1.0F && density < 1.5F) {
            stationInTextSize = 15
        } else if(density == 1.5F) {
            stationInTextSize = 26
        } else if(density > 1.5F && density <= 2.0F) {
            stationInTextSize = 32
        } else if(density > 2.0F && density <= 3.0F) {
            stationInTextSize = 36
        } else {
            stationInTextSize = 40
        }
        //resize elevation in text size
        var elevationXSpot = 30
        if(density == 0.75F) {
            elevationXSpot = 8
        } else if(density >= 1.0F && density < 1.5F) {
            elevationXSpot = 12
        } else if(density == 1.5F) {
            elevationXSpot = 15
        } else if(density > 1.5F && density <= 2.0F) {
            elevationXSpot = 19
        } else if(density > 2.0F && density <= 3.0F) {
            elevationXSpot = 25
        } else {
            elevationXSpot = 30
        }
        // Saving is asynchronous. PhotoEditorSaveListener receives the sizes, the SAVE/SEND action,
        // the target file and whether the user was on the project, so it can decide whether to
        // draw the station label.
        photoEditor?.saveAsFile(filePath,
            PhotoEditorSaveListener(this, Ref.IntRef().apply { element = textSize }, Ref.IntRef().apply { element = elevationXSpot }, Ref.IntRef().apply { element = stationInTextSize }, captureStationAlignmentOnProject, action, completeFile))
    }


    /**
     * Shows the field, opens the keyboard for it and marks text entry as active. The add-text
     * handler sets the icon before calling this.
     */
    private fun showTextInput() {
        requireView().findViewById<EditText>(R.id.enter_text).visibility = View.VISIBLE

        activity?.let {
            MainActivity.showKeyboardForEditText(
                requireView().findViewById<EditText>(R.id.enter_text),
                it
            )
        }
        userIsEnteringText = true
        isAddTextMode = true

    }

    /**
     * Leaves text mode and closes the keyboard. The field is cleared and hidden only if its text
     * is blank after trimming, so written text stays on screen.
     */
    private fun hideTextInput() {
        userIsEnteringText = false
        isAddTextMode = false
        disableAddTextIcon()
        activity?.let {
            MainActivity.hideKeyboardFromEditText(
                requireView().findViewById<EditText>(R.id.enter_text),
                it
            )
        }

        if (requireView().findViewById<EditText>(R.id.enter_text).text.toString().trim().isEmpty()) {
            requireView().findViewById<EditText>(R.id.enter_text).clear()
            requireView().findViewById<EditText>(R.id.enter_text).visibility = View.GONE
        }
    }



    /**
     * Fills the chosen swatch, resets the other three to outlines through disableColors, then
     * pushes currentColor to the brush. An unknown value changes nothing except re-applying the
     * current color.
     */
    private fun enableColor(which: Int) {
        when (which) {
            RED -> {
                currentColor = Color.RED
                requireView().findViewById<ImageView>(R.id.red).setImageDrawable(
                    ActivityCompat.getDrawable(App.ctx, R.drawable.circle_red_filled)
                )
                disableColors(arrayListOf(
                    requireView().findViewById<ImageView>(R.id.blue),
                    requireView().findViewById<ImageView>(R.id.yellow),
                    requireView().findViewById<ImageView>(R.id.purple)
                )
                )
            }
            BLUE -> {
                currentColor = Color.BLUE
                requireView().findViewById<ImageView>(R.id.blue).setImageDrawable(
                    ActivityCompat.getDrawable(App.ctx, R.drawable.circle_blue_filled)
                )

                disableColors(arrayListOf(
                    requireView().findViewById<ImageView>(R.id.red),
                    requireView().findViewById<ImageView>(R.id.yellow),
                    requireView().findViewById<ImageView>(R.id.purple)
                )
                )
            }
            YELLOW -> {
                currentColor = Color.YELLOW
                requireView().findViewById<ImageView>(R.id.yellow).setImageDrawable(
                    ActivityCompat.getDrawable(App.ctx, R.drawable.circle_yellow_filled)
                )
                disableColors(arrayListOf(
                    requireView().findViewById<ImageView>(R.id.red),
                    requireView().findViewById<ImageView>(R.id.blue),
                    requireView().findViewById<ImageView>(R.id.purple)
                )
                )
            }
            MAGENTA -> {
                currentColor = Color.MAGENTA
                requireView().findViewById<ImageView>(R.id.purple).setImageDrawable(
                    ActivityCompat.getDrawable(App.ctx, R.drawable.circle_magenta_filled)
                )
                disableColors(arrayListOf(
                    requireView().findViewById<ImageView>(R.id.red),
                    requireView().findViewById<ImageView>(R.id.blue),
                    requireView().findViewById<ImageView>(R.id.yellow)
                )
                )
            }
        }
        setNewEnabledBrushColor()

    }

    private fun setNewEnabledBrushColor() {
        photoEditor?.brushColor = currentColor
    }

    /**
     * Matches each passed view by id against the four swatches and swaps in the outline-only
     * drawable for that color.
     */
    private fun disableColors(colors: ArrayList<ImageView>) {
        for (color in colors) {
            val colorId = color.id
            if (colorId == requireView().findViewById<ImageView>(R.id.red).id) {
                requireView().findViewById<ImageView>(R.id.red).setImageDrawable(
                    ActivityCompat.getDrawable(App.ctx, R.drawable.circle_red)
                )
            } else if (colorId == requireView().findViewById<ImageView>(R.id.blue).id) {
                requireView().findViewById<ImageView>(R.id.blue).setImageDrawable(
                    ActivityCompat.getDrawable(App.ctx, R.drawable.circle_blue)
                )
            } else if (colorId == requireView().findViewById<ImageView>(R.id.yellow).id) {
                requireView().findViewById<ImageView>(R.id.yellow).setImageDrawable(
                    ActivityCompat.getDrawable(App.ctx, R.drawable.circle_yellow)
                )
            } else if (colorId == requireView().findViewById<ImageView>(R.id.purple).id) {
                requireView().findViewById<ImageView>(R.id.purple).setImageDrawable(
                    ActivityCompat.getDrawable(App.ctx, R.drawable.circle_magenta)
                )
            }
        }
    }

    /**
     * Shows each palette view and fades it to full opacity over 200 ms.
     */
    private fun showDrawingGroup() {
        for (item in drawingGroup) {
            item.visibility = View.VISIBLE
            item.animate().alpha(1F).setDuration(200).start()
        }
    }

    /**
     * Sets each view to GONE at once and starts a 200 ms fade to alpha 0. This leaves alpha at 0,
     * so the next showDrawingGroup fades in from there.
     */
    private fun hideDrawingGroup() {
        for (item in drawingGroup) {
            item.visibility = View.GONE
            item.animate().alpha(0F).setDuration(200).start()
        }
    }

    /**
     * These panel helpers each hide the progress bar and leave one of three groups visible:
     * unavailable, station finder or choose alignment.
     */
    private fun showStationingUnavailable() {
        hideProgressBar()
        requireView().findViewById<Group>(R.id.stationing_unavailable_group)?.visibility = View.VISIBLE
        requireView().findViewById<Group>(R.id.station_finder_info_group)?.visibility = View.GONE
        requireView().findViewById<Group>(R.id.choose_alignment_group)?.visibility = View.GONE
    }

    private fun showStationFinder() {
        hideProgressBar()
        hideStationingUnavailable()
        requireView().findViewById<Group>(R.id.station_finder_info_group)?.visibility = View.VISIBLE
        requireView().findViewById<Group>(R.id.stationing_unavailable_group)?.visibility = View.GONE
        requireView().findViewById<Group>(R.id.choose_alignment_group)?.visibility = View.GONE
    }

    private fun showChooseAlignment() {
        hideProgressBar()
        hideStationingUnavailable()
        requireView().findViewById<Group>(R.id.choose_alignment_group)?.visibility = View.VISIBLE
        requireView().findViewById<Group>(R.id.station_finder_info_group)?.visibility = View.GONE
        requireView().findViewById<Group>(R.id.stationing_unavailable_group)?.visibility = View.GONE
    }

    /**
     * Posted to the UI thread so it can be called from a non-UI callback. The photo view becomes
     * INVISIBLE and keeps its layout space, while the panels and text field go GONE.
     */
    internal fun hideAllViews() {
        activity?.runOnUiThread {
            hideProgressBar()
            requireView().findViewById<Group>(R.id.station_finder_info_group)?.visibility = View.GONE
            requireView().findViewById<Group>(R.id.stationing_unavailable_group)?.visibility = View.GONE
            requireView().findViewById<Group>(R.id.choose_alignment_group)?.visibility = View.GONE
            requireView().findViewById<PhotoEditorView>(R.id.photo_editor_view)?.visibility = View.INVISIBLE
            requireView().findViewById<EditText>(R.id.enter_text).visibility = View.GONE
        }
    }

    private fun hideProgressBar() {
        requireView().findViewById<ProgressBar>(R.id.station_finder_progress)?.visibility = View.GONE
    }

    private fun hideStationingUnavailable() {
        requireView().findViewById<Group>(R.id.stationing_unavailable_group)?.visibility = View.GONE
    }

    /**
     * Called once, from the first location broadcast. It scans the enabled project's Project Files
     * folder, reads latitude from column 0 and longitude from column 1 of each file whose name
     * contains alignmentIndex.csv, and builds an imagery map around their bounding box. Nothing is
     * built without an enabled project, that folder or such a file.
     */
    private fun setupMap() {
        log { "setupMap" }
        // Set before any work, so a broadcast that arrives during setup does not start a second
        // run.
        settingUpMap = true
        // Stored coordinates are loaded first. The live fix from the triggering broadcast is
        // assigned only after this method returns.
        getLastUpdatedGpsCoordinates()
        mapView?.let { mapView ->
            val storage = Storage(App.ctx)
            val projectsViewModel = ViewModelProvider(activity!!).get(ProjectsViewModel::class.java)
            val enabledProject = projectsViewModel.getEnabledProject()
            if (enabledProject != null) {
                val projectFilesPath = "${App.ctx.filesDir}/${enabledProject.fullName}/Project Files/"
                if (storage.isDirectoryExists(projectFilesPath)) {
                    val files = storage.getFiles(projectFilesPath)
                    // The lists are declared outside the file loop, so points from several
                    // matching files add up to one box.
                    val latitudes = ArrayList<Double>()
                    val longitudes = ArrayList<Double>()
                    for (file in files) {
                        if (file.name.contains("alignmentIndex.csv")) {
                            val rows = CSVFile(FileInputStream(file)).read()
                            for (row in rows) {
                                latitudes.add(row[0].fullTrim().toDouble())
                                longitudes.add(row[1].fullTrim().toDouble())
                            }
                            // Running minimum and maximum over all points. Example: latitudes
                            // 47.60, 47.62 and 47.61 give minLat 47.60 and maxLat 47.62.
                            var minLat = Double.MAX_VALUE
                            var maxLat = -Double.MAX_VALUE
                            for (lat in latitudes) {
                                if (lat < minLat) {
                                    minLat = lat
                                }
                                if (lat > maxLat) {
                                    maxLat = lat
                                }
                            }
                            var minLong = Double.MAX_VALUE
                            var maxLong = -1000.0
                            for (long in longitudes) {
                                if (long < minLong) {
                                    minLong = long
                                }
                                if (long > maxLong) {
                                    maxLong = long
                                }
                            }
                            // Only the longitude range is widened, by 0.005 degrees on each side.
                            minLong -= 0.005
                            maxLong += 0.005
                            val basemapType = Basemap.Type.IMAGERY_WITH_LABELS_VECTOR
                            val minCorner = Point(minLat, minLong, SpatialReferences.getWgs84())
                            val maxCorner = Point(maxLat, maxLong, SpatialReferences.getWgs84())
                            // The map opens at level of detail 16, centered on the midpoint of the
                            // two corner points.
                            val map = ArcGISMap(
                                basemapType,
                                (maxCorner.x + minCorner.x) / 2,
                                (maxCorner.y + minCorner.y) / 2,
                                16
                            )
                            kLatMax = maxLat
                            kLatMin = minLat
                            kLongMax = maxLong
                            kLongMin = minLong
                            // getLastUpdatedGpsCoordinates always sets both values, to 0.0 when
                            // nothing is stored, so this block runs whenever a matching file was
                            // read. A stored position outside the box marks the user as off the
                            // project.
                            lastLatitude?.let { latitude ->
                                lastLongitude?.let { longitude ->
                                    if (latitude > maxLat || latitude < minLat || longitude < minLong || longitude > maxLong) {
                                        isOnProject = false
                                        showStationingUnavailable()
                                    } else {
                                        isOnProject = true
                                        showStationFinder()
                                    }
                                    // The viewpoint centers on the stored position at scale 1000.
                                    // Saving it as kInitialViewpoint is what lets the receiver
                                    // start calling setupStationFinder.
                                    val viewpoint = Viewpoint(Point(longitude, latitude, SpatialReferences.getWgs84()), 1000.0)
                                    kInitialViewpoint = viewpoint
                                    // A green circle of size 20 marks the stored position.
                                    val symbol = SimpleMarkerSymbol(
                                        SimpleMarkerSymbol.Style.CIRCLE,
                                        ContextCompat.getColor(App.ctx, R.color.onstation_green),
                                        20F
                                    )
                                    val renderer = SimpleRenderer(symbol)
                                    val overlay = GraphicsOverlay()
                                    val userPoint = Point(longitude, latitude, SpatialReferences.getWgs84())
                                    overlay.renderer = renderer
                                    requireView().findViewById<MapView>(R.id.map_view).graphicsOverlays.add(overlay)
                                    val graphic = Graphic(userPoint, symbol)
                                    requireView().findViewById<MapView>(R.id.map_view).graphicsOverlays[0].graphics.add(graphic)
                                    map.initialViewpoint = viewpoint
                                    mapView.map = map
                                    // The listener fires on every draw status change. Only the
                                    // first COMPLETED draw, with no export running and no snapshot
                                    // yet, starts an export, so later redraws leave bitmapCenter
                                    // as it is.
                                    requireView().findViewById<MapView>(R.id.map_view).addDrawStatusChangedListener { drawStatusChangedEvent ->
                                        // capture the map once it is drawn so it can be stamped on the saved image
                                        if (drawStatusChangedEvent.drawStatus == DrawStatus.COMPLETED && !makingImage && bitmapCenter == null) {
                                            makingImage = true
                                            // The export is asynchronous. Its done listener stores
                                            // the bitmap, clears makingImage and resumes a pending
                                            // save, using the action picked by the chat flag.
                                            val exportImage = mapView.exportImageAsync()
                                            exportImage.addDoneListener {
                                                bitmapCenter = exportImage.get()
                                                makingImage = false
                                                if (saveWhenDone) {
                                                    saveImage(if (navigatedFromChatFragment) SEND else SAVE)
                                                }
                                            }
                                        }
                                    }
                                    map.initialViewpoint = viewpoint
                                    mapView.map = map
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun getLastUpdatedGpsCoordinates() {
        val lastLocation = TinyDB(App.ctx).getString(LocationUpdatesService.LAST_LOCATION)
        if (lastLocation.isNotEmpty()) {
            val coordinates = lastLocation.split(",")
            if (coordinates.size == 2) {
                lastLatitude = coordinates[0].toDouble()
                lastLongitude = coordinates[1].toDouble()
            } else {
                lastLatitude = 0.0
                lastLongitude = 0.0
            }
        } else {
            lastLatitude = 0.0
            lastLongitude = 0.0
        }
    }

    /**
     * Works out the station and offset of the latest fix along the nearest alignment and updates
     * the panel. Calls that are not forced run at most once per 500 ms and are skipped while
     * stopSetup is set; a forced call bypasses both checks once. Example: calls at t = 0 and t =
     * 600 ms go through, while one at t = 300 ms returns early.
     */
    internal fun setupStationFinder(map: MapView) {
        if (!forceStationFinderUpdate) {
            val currentTime = System.currentTimeMillis()
            if (lastUpdate != 0L) {
                // throttle updates to at most one every 500 ms
                if (currentTime - lastUpdate < 500) {
                    return
                }
            } else {
                // The very first call records its time and is let through.
                lastUpdate = System.currentTimeMillis()
            }
            if (stopSetup) {
                return
            }
        } else {
            // The flag is used up here, so only this one call skips the checks.
            forceStationFinderUpdate = false
        }
        if (cancelledAlignmentSelection) {
            log { "setupStationFinder: alignment selection was cancelled" }
        }
        val tinyDb = TinyDB(App.ctx)
        // Stamped on every run that gets past the checks. Later throttle checks compare against
        // this time.
        lastUpdate = System.currentTimeMillis()
        // Needs kInitialViewpoint from setupMap. The receiver returns early while it is null, and
        // the alignment pickers are only created by runs made after it is set.
        val extent = kInitialViewpoint!!.targetGeometry.extent
        val xMin = extent.xMin
        val xMax = extent.xMax
        val yMin = extent.yMin
        val yMax = extent.yMax
        val webMercator = SpatialReference.create(102100)
        val newGeometry = GeometryEngine.project(
            Point((xMax + xMin) / 2, (yMax + yMin) / 2, webMercator),
            SpatialReferences.getWgs84()
        )
        val newGeometryEnvelope = newGeometry.extent
        val mapCenterPoint = newGeometryEnvelope.extent.center
        val mapCenterLocation = Location("map center")
        mapCenterLocation.latitude = mapCenterPoint.y
        mapCenterLocation.longitude = mapCenterPoint.x
        val useUserLocation = tinyDb.getBoolean(stringRes(R.string.use_user_location))
        var locationToUse: Location? = null
        val useMapCenter = { locationToUse = mapCenterLocation }
        // The unavailable group is hidden on every run that gets past the checks, before it is
        // known whether a fix exists.
        hideStationingUnavailable()
        val lastUserLocation = userLocation
        if (lastUserLocation != null) {
            log { "setupStationFinder: using user location" }
            locationToUse = Location("User location")
            locationToUse!!.latitude = lastUserLocation.latitude
            locationToUse!!.longitude = lastUserLocation.longitude
        } else {
            useMapCenter()
        }
        // Everything below needs a live fix from the receiver. Without one, the panel is left as
        // it is.
        val currentUserLocation = userLocation
        if (currentUserLocation != null) {
            val userPoint = Point(currentUserLocation.longitude, currentUserLocation.latitude, SpatialReferences.getWgs84())
            val db = TinyDB(App.ctx)
            // Alignment data comes from TinyDB under keys built from the current project name plus
            // fixed suffixes. Both JSON strings must be present; otherwise only a log line is
            // written.
            val currentProject = db.getString(stringRes(R.string.current_project_name))
            val alignmentIndicesJson = db.getString(currentProject + ProjectsViewModel.ALIGNMENT_INDICES)
            val alignmentMapJson = db.getString(currentProject + ProjectsViewModel.ALIGNMENT_INDICES_HASH_MAP)
            if (alignmentIndicesJson.isNotEmpty() && alignmentMapJson.isNotEmpty()) {
                val gson = Gson()
                // The flat list holds every alignment point. The map groups points by alignment
                // name and is used once an alignment is chosen.
                val alignmentLabelList: List<AlignmentIndex> = gson.fromJson(
                    alignmentIndicesJson, object : TypeToken<List<AlignmentIndex>>() {}.type)
                val alignmentMap: LinkedTreeMap<String, List<AlignmentIndex>> = gson.fromJson(
                    alignmentMapJson, object : TypeToken<LinkedTreeMap<String, List<AlignmentIndex>>>() {}.type)
                // Tapping the alignment name opens a picker of every distinct alignment name. The
                // listener is set again on each run.
                requireView().findViewById<TextView>(R.id.alignment_label)?.setOnClickListener {
                    val recyclerView = RecyclerView(requireContext())
                    recyclerView.layoutManager = LinearLayoutManager(requireContext())
                    recyclerView.adapter = SingleChoiceAdapter(ArrayList(alignmentLabelList.map { it.stationAlignment }.distinct()))
                    mostRecentChooseAlignmentDialog = AlertDialog.Builder(requireContext()).setView(recyclerView).create()
                    mostRecentChooseAlignmentDialog?.show()
                }
                // After a choice, only that alignment's points are searched. A name missing from
                // the map gives null, and nothing below runs.
                val alignments = if (wasAmbiguousAlignmentChosen()) {
                    alignmentMap[chosenAlignment]
                } else {
                    alignmentLabelList
                }
                // Index 0 and index 1 of the DistanceComparator order are used as the closest and
                // second closest points.
                val sortedAlignments = alignments?.sortedWith(DistanceComparator(currentUserLocation))
                if (sortedAlignments != null) {
                    // At least two points are needed to form a segment. With fewer, the panel is
                    // not updated.
                    if (sortedAlignments.size > 1) {
                        log { "setupStationFinder: found closest alignment points" }
                        val closest = sortedAlignments[0]
                        val secondClosest = sortedAlignments[1]
                        val closestSymbol = SimpleMarkerSymbol(SimpleMarkerSymbol.Style.X, Color.RED, 6F)
                        closestSymbol.outline = SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.BLUE, 6F)
                        val secondClosestSymbol = SimpleMarkerSymbol(SimpleMarkerSymbol.Style.X, Color.BLUE, 6F)
                        secondClosestSymbol.outline = SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.RED, 6F)
                        val closestPoint = Point(closest.longitudeValue, closest.latitudeValue, SpatialReferences.getWgs84())
                        val secondClosestPoint = Point(secondClosest.longitudeValue, secondClosest.latitudeValue, SpatialReferences.getWgs84())
                        // closest point of each alignment, keyed by alignment name
                        val closestByAlignment = LinkedHashMap<String, AlignmentIndex>()
                        // Walking the full list in the same distance order keeps the first,
                        // nearest point seen for each name. LinkedHashMap keeps the names in the
                        // order of those distances.
                        for (alignmentIndex in alignmentLabelList.sortedWith(DistanceComparator(currentUserLocation))) {
                            if (!closestByAlignment.containsKey(alignmentIndex.stationAlignment)) {
                                closestByAlignment[alignmentIndex.stationAlignment] = alignmentIndex
                            }
                        }
                        // If both nearest points share an alignment, the station is worked out. If
                        // they do not, the user is asked to choose.
                        if (closest.stationAlignment == secondClosest.stationAlignment) {
                            ambiguousAlignment = false
                            log { "setupStationFinder: single alignment nearby" }
                            // Elevation shows only when the use-user-location setting is on.
                            // Example: 100 m becomes 328.08 ft, shown as Elev. 328 FT after toInt
                            // truncates.
                            if (useUserLocation) {
                                val elevation = "Elev. " + (elevationInMeters * 3.280839895013123).toInt() + " FT"
                                requireView().findViewById<TextView>(R.id.elevation_label)?.text = elevation
                            } else {
                                requireView().findViewById<TextView>(R.id.elevation_label)?.text = stringRes(R.string.no_elevation)
                            }
                            // Makes the station panel visible and the choose panel hidden,
                            // changing each one only if it is in the other state.
                            requireView().findViewById<Group>(R.id.station_finder_info_group)?.let {
                                if (it.visibility == View.GONE) {
                                    it.visibility = View.VISIBLE
                                }
                            }
                            requireView().findViewById<Group>(R.id.choose_alignment_group)?.let {
                                if (it.visibility == View.VISIBLE) {
                                    it.visibility = View.GONE
                                }
                            }
                            // A is the closest index point and B the second closest, both in
                            // WGS84. distanceTo returns meters, which are converted to feet below.
                            val locationA = Location("A")
                            locationA.latitude = closestPoint.y
                            locationA.longitude = closestPoint.x
                            val locationB = Location("B")
                            locationB.latitude = secondClosestPoint.y
                            locationB.longitude = secondClosestPoint.x
                            val distanceAB = locationA.distanceTo(locationB)
                            val distanceUserA = currentUserLocation.distanceTo(locationA)
                            val distanceUserB = currentUserLocation.distanceTo(locationB)
                            // distances in feet; project the user onto the segment A-B
                            val sideAB = distanceAB * 3.280839895013123
                            val sideUserA = distanceUserA * 3.280839895013123
                            // Law of cosines: along = (AB² + UA² − UB²) / (2·AB) is how far the
                            // user's foot point lies from A toward B, and offset = √(UA² − along²)
                            // is the distance from the line. Example: AB 100, UA 50 and UB 80.62
                            // give along 30 and offset 40 ft.
                            val alongAlignment = (Math.pow(sideAB, 2.0) + Math.pow(sideUserA, 2.0)
                                    - Math.pow(distanceUserB * 3.280839895013123, 2.0)) / (2.0 * sideAB)
                            // toInt truncates. If rounding makes the value under the root slightly
                            // negative, sqrt gives NaN and toInt turns it into 0, which then shows
                            // as CL.
                            val offset = Math.sqrt(Math.pow(sideUserA, 2.0) - Math.pow(alongAlignment, 2.0)).toInt()
                            // These points reuse the longitude and latitude values as x and y.
                            // Only the sign of the cross product below depends on them.
                            val closestWebMercator = Point(closest.longitudeValue, closest.latitudeValue, webMercator)
                            val secondClosestWebMercator = Point(secondClosest.longitudeValue, secondClosest.latitudeValue, webMercator)
                            val userWebMercator = Point(userPoint.x, userPoint.y, webMercator)
                            val x1 = closestWebMercator.x
                            val y1 = closestWebMercator.y
                            val x2 = secondClosestWebMercator.x
                            val y2 = secondClosestWebMercator.y
                            val x3 = userWebMercator.x
                            val y3 = userWebMercator.y
                            val station = closest.station
                            val secondStation = secondClosest.station
                            // Stations rise in one direction along the alignment. If A's station
                            // is lower than B's, the user is at A plus along; otherwise at A minus
                            // along. Example: A at 1200, B at 1300 and along 36.4 give 1236.
                            val aheadStation = (station + alongAlignment).toInt()
                            val behindStation = (station - alongAlignment).toInt()
                            if (station < secondStation) {
                                // Stationing text is hundreds + remainder. Example: 1236 becomes
                                // "12+36" and 1205 becomes "12+05", followed by the offset and
                                // L/R, or by CL when the offset is 0.
                                val stationHundreds = aheadStation / 100
                                val stationRemainder = (aheadStation - stationHundreds * 100).toString().padStart(2, '0')
                                // sign of the cross product tells which side of the alignment the user is on
                                val side = (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1)
                                // The cross product here runs from A to B, toward higher stations.
                                // A positive sign is labeled L and any other sign R. Example: 1236
                                // with offset 15 and a positive sign gives 12+36 15L.
                                val stationText = if (offset == 0) {
                                    "$stationHundreds+$stationRemainder CL"
                                } else if (side > 0) {
                                    "$stationHundreds+$stationRemainder ${offset}L"
                                } else {
                                    "$stationHundreds+$stationRemainder ${offset}R"
                                }
                                currentStationText = stationText
                                currentStationFinderReadingForImage = closest.stationAlignment + " @ Sta. " + stationText
                                requireView().findViewById<TextView>(R.id.station).text = stationText
                                requireView().findViewById<TextView>(R.id.alignment_label).text = closest.stationAlignment
                                currentStationAlignment = closest.stationAlignment
                                // Station limits are stored per alignment as [lower, upper].
                                // Leaving them, or an offset over 300 ft, clears chosenAlignment
                                // unless the user picked it. An offset over 300 ft then also
                                // clears the explicit flag, so with an explicit pick the first far
                                // fix keeps the choice and the next one still over 300 ft clears
                                // it.
                                val stationLimits = db.getString(currentProject + ProjectsViewModel.STATION_LIMITS)
                                if (stationLimits.isNotEmpty()) {
                                    val projectLimitsMap: LinkedTreeMap<String, List<Int>> = Gson().fromJson(
                                        stationLimits, object : TypeToken<LinkedTreeMap<String, List<Int>>>() {}.type)
                                    val limits = projectLimitsMap[closest.stationAlignment]
                                    // get(0) and get(1) throw on a list shorter than two. A
                                    // missing alignment key gives null limits and skips the check.
                                    val lowerLimit = limits?.get(0)
                                    val upperLimit = limits?.get(1)
                                    if (lowerLimit != null && upperLimit != null) {
                                        if (offset > 300 || aheadStation < lowerLimit || aheadStation > upperLimit) {
                                            if (!viewModel.userExplicitlyChoseAlignment) {
                                                chosenAlignment = ""
                                            }
                                        }
                                        if (offset > 300) {
                                            viewModel.userExplicitlyChoseAlignment = false
                                        }
                                    }
                                }
                            } else {
                                // Behind branch: B has the lower station, so the reading is A
                                // minus along, and the side test runs from B to A, again toward
                                // higher stations. Example: A at 1300 and along 64 give 1236,
                                // shown as 12+36.
                                val stationHundreds = behindStation / 100
                                val stationRemainder = (behindStation - stationHundreds * 100).toString().padStart(2, '0')
                                val side = (x1 - x2) * (y3 - y2) - (x3 - x2) * (y1 - y2)
                                val stationText = if (offset == 0) {
                                    "$stationHundreds+$stationRemainder CL"
                                } else if (side > 0) {
                                    "$stationHundreds+$stationRemainder ${offset}L"
                                } else {
                                    "$stationHundreds+$stationRemainder ${offset}R"
                                }
                                currentStationText = stationText
                                currentStationFinderReadingForImage = closest.stationAlignment + " @ Sta. " + stationText
                                requireView().findViewById<TextView>(R.id.station).text = stationText
                                requireView().findViewById<TextView>(R.id.alignment_label).text = closest.stationAlignment
                                currentStationAlignment = closest.stationAlignment
                                val stationLimits = db.getString(currentProject + ProjectsViewModel.STATION_LIMITS)
                                if (stationLimits.isNotEmpty()) {
                                    val projectLimitsMap: LinkedTreeMap<String, List<Int>> = Gson().fromJson(
                                        stationLimits, object : TypeToken<LinkedTreeMap<String, List<Int>>>() {}.type)
                                    val limits = projectLimitsMap[closest.stationAlignment]
                                    val lowerLimit = limits?.get(0)
                                    val upperLimit = limits?.get(1)
                                    if (lowerLimit != null && upperLimit != null) {
                                        viewModel.let {
                                            // Same release rule as the ahead branch, against the
                                            // displayed behindStation.
                                            if ((offset > 300 || (behindStation < lowerLimit || behindStation > upperLimit))
                                                && !it.userExplicitlyChoseAlignment) {
                                                chosenAlignment = ""
                                            }
                                            if (offset > 300) {
                                                it.userExplicitlyChoseAlignment = false
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A chosen alignment suppresses the prompt, and the method returns
                            // without touching the panel.
                            if (wasAmbiguousAlignmentChosen()) {
                                return
                            }
                            // Marks the state that blocks saving and shows the two competing
                            // alignment names as tappable choices.
                            ambiguousAlignment = true
                            log { "setupStationFinder: ambiguous alignment" }
                            showChooseAlignment()
                            requireView().findViewById<TextView>(R.id.closest_station)?.text = closest.stationAlignment
                            requireView().findViewById<TextView>(R.id.second_closest_station)?.text = secondClosest.stationAlignment
                            for (stationView in arrayListOf<TextView?>(
                                requireView().findViewById(R.id.closest_station),
                                requireView().findViewById(R.id.second_closest_station)
                            )) {
                                // Tapping a name records it as an explicit choice, clears the
                                // ambiguity and reruns this method at once through the force flag,
                                // which skips the throttle.
                                stationView?.setOnClickListener { clicked ->
                                    chosenAlignment = (clicked as TextView).text.toString()
                                    viewModel.userExplicitlyChoseAlignment = true
                                    ambiguousAlignment = false
                                    forceStationFinderUpdate = true
                                    setupStationFinder(map)
                                }
                            }
                            val onScreenAlignments = ArrayList<AlignmentIndex>()
                            val onScreenAlignmentNames = ArrayList<String>()
                            // Only alignments whose nearest point lies inside the map's visible
                            // area (Web Mercator) are offered as choices.
                            for (alignmentIndex in closestByAlignment.values) {
                                // The visible area comes from the MapView when it has one, and
                                // otherwise from the initial viewpoint's extent.
                                if (checkIfAlignmentIsOnScreen(alignmentIndex, map.visibleArea?.extent ?: extent)) {
                                    onScreenAlignments.add(alignmentIndex)
                                    onScreenAlignmentNames.add(alignmentIndex.stationAlignment)
                                }
                            }
                            // The first two on-screen names, in distance order, are left out of
                            // the Other list. The Other button appears only when three or more
                            // alignments are on screen. Example: five on-screen names leave three
                            // in the Other picker.
                            var otherAlignments: List<String>? = null
                            if (onScreenAlignmentNames.size <= 2) {
                                requireView().findViewById<TextView>(R.id.other)?.visibility = View.GONE
                            } else if (onScreenAlignmentNames.size > 2) {
                                requireView().findViewById<TextView>(R.id.other)?.visibility = View.VISIBLE
                                otherAlignments = onScreenAlignmentNames.subList(2, onScreenAlignmentNames.size)
                            }
                            if (otherAlignments == null || otherAlignments.isEmpty()) {
                                requireView().findViewById<TextView>(R.id.other)?.visibility = View.GONE
                            }
                            otherAlignments?.let { others ->
                                if (others.isNotEmpty()) {
                                    requireView().findViewById<TextView>(R.id.other)?.visibility = View.VISIBLE
                                    // The Other picker offers the remaining names. Choosing one
                                    // goes through SingleChoiceVH, which forces a rerun.
                                    requireView().findViewById<TextView>(R.id.other)?.setOnClickListener {
                                        val recyclerView = RecyclerView(requireContext())
                                        recyclerView.layoutManager = LinearLayoutManager(requireContext())
                                        recyclerView.adapter = SingleChoiceAdapter(ArrayList(others))
                                        mostRecentChooseAlignmentDialog = AlertDialog.Builder(requireContext()).setView(recyclerView).create()
                                        mostRecentChooseAlignmentDialog?.show()
                                    }
                                } else {
                                    requireView().findViewById<TextView>(R.id.other)?.visibility = View.GONE
                                    requireView().findViewById<TextView>(R.id.other)?.setOnClickListener {
                                        val recyclerView = RecyclerView(requireContext())
                                        recyclerView.layoutManager = LinearLayoutManager(requireContext())
                                        recyclerView.adapter = SingleChoiceAdapter(ArrayList(closestByAlignment.keys))
                                        mostRecentChooseAlignmentDialog = AlertDialog.Builder(requireContext()).setView(recyclerView).create()
                                        mostRecentChooseAlignmentDialog?.show()
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                log { "setupStationFinder: no alignment indices for project" }
            }
        }
    }

    /**
     * Only the most recent picker can be reached here. hide() keeps the dialog object, so it can
     * be shown again.
     */
    internal fun dismissChooseAlignmentDialog() {
        mostRecentChooseAlignmentDialog?.hide()
    }

    /**
     * Any non-empty chosenAlignment counts as chosen, whether it came from the two labels or from
     * a picker.
     */
    private fun wasAmbiguousAlignmentChosen(): Boolean {
        return chosenAlignment.isNotEmpty()
    }

    /**
     * Projects the extent corners from Web Mercator to WGS84 and tests that the point lies
     * strictly inside, so a point exactly on an edge counts as off screen.
     */
    private fun checkIfAlignmentIsOnScreen(alignment: AlignmentIndex, extent: Envelope): Boolean {
        val latitude = alignment.latitudeValue
        val longitude = alignment.longitudeValue
        val webMercator = SpatialReference.create(102100)
        val bottomLeft = Point(extent.xMin, extent.yMin, webMercator)
        val topRight = Point(extent.xMax, extent.yMax, webMercator)
        val wgs84 = SpatialReferences.getWgs84()
        val bottomLeftWgs84 = GeometryEngine.project(bottomLeft, wgs84) as Point
        val topRightWgs84 = GeometryEngine.project(topRight, wgs84) as Point
        return latitude > bottomLeftWgs84.y && latitude < topRightWgs84.y &&
                longitude > bottomLeftWgs84.x && longitude < topRightWgs84.x
    }

    /**
     * Receives every location broadcast while the screen is resumed. The first broadcast builds
     * the map from stored coordinates. Each one stores the fix and its altitude, updates the
     * accuracy icon and checks the project limits.
     */
    private val kGpsLocationReceiver = object: BroadcastReceiver() {
        // One TinyDB instance is created with the receiver and reused for every broadcast.
        val tinyDb = TinyDB(App.ctx)
        override fun onReceive(context: Context, intent: Intent?) {
            if (!settingUpMap) {
                setupMap()
            }
            // Each broadcast must carry EXTRA_LOCATION; without it the cast to a non-null Location
            // throws.
            val location = intent?.getParcelableExtra<Location>(LocationUpdatesService.EXTRA_LOCATION) as Location
            userLocation = location
            elevationInMeters = location.altitude

            // Accuracy is in meters: above 10 is low, above 5 up to 10 is medium, and 5 or less is
            // high. Example: 7 m shows the medium icon.
            if(location.accuracy > 10) {
                requireView().findViewById<OnStationCompoundButton>(R.id.gps_accuracy).setImage(R.drawable.icon_gps_signal_low)
            } else if (location.accuracy > 5) {
                requireView().findViewById<OnStationCompoundButton>(R.id.gps_accuracy).setImage(R.drawable.icon_gps_signal_medium)
            } else {
                requireView().findViewById<OnStationCompoundButton>(R.id.gps_accuracy).setImage(R.drawable.icon_gps_signal_high)
            }

            val currentProject = tinyDb.getString(stringRes(R.string.current_project_name))
            // Project limits are four numbers in this order: lower latitude, upper latitude, lower
            // longitude, upper longitude. With none stored, nothing happens past the accuracy
            // icon, and a list shorter than four makes the index reads throw.
            val projectLimits = tinyDb.getString(currentProject + ProjectsViewModel.PROJECT_LIMITS)
            if (projectLimits.isNotEmpty()) {
                val gson = Gson()
                val limits: List<Double> = gson.fromJson(projectLimits, object: TypeToken<List<Double>>() {}.type)
                val lowerLat = limits[0]
                val upperLat = limits[1]
                val lowerLong = limits[2]
                val upperLong = limits[3]
                val latitude = location.latitude
                val longitude = location.longitude

                // Off the project, the reading is cleared, the unavailable panel shows, and
                // location updates are stopped if the service is running.
                if (latitude > upperLat || latitude < lowerLat || longitude < lowerLong || longitude > upperLong) {
                    //location off of the project
                    log { "user location off of project" }
                    //show "no station no alignment text"
                    isOnProject = false
                    currentStationFinderReadingForImage = ""
                    showStationingUnavailable()

                    //stop location updates
                    if (LocationUpdatesService.RUNNING) {
                        activity?.let {
                            (it as MainActivity).removeLocationUpdates()
                        }
                    }

                } else {
                    isOnProject = true
                    // Until setupMap has built a map there is no viewpoint, and setupStationFinder
                    // needs one.
                    if(kInitialViewpoint == null) {
                        return
                    }
                    mapView?.let { setupStationFinder(it) }
                }
            }
        }
    }

    /**
     * Lists alignment names for the pickers. The row matching mostRecentClickedAlignment is drawn
     * green and every other row white.
     */
    inner class SingleChoiceAdapter(val singleChoiceOptions: ArrayList<String>) :
        RecyclerView.Adapter<SingleChoiceAdapter.SingleChoiceVH>() {

        val fragment: PhotoEditorFragment
            get() = this@PhotoEditorFragment

        /**
         * Clears the highlight, so each newly built picker opens with no row marked.
         */
        init {
            mostRecentClickedAlignment = ""
            runDebug { log { "SingleChoiceAdapter options: $singleChoiceOptions" } }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SingleChoiceVH {
            return SingleChoiceVH(parent.inflate(R.layout.recyclerview_alignment_dialog_item))
        }

        override fun getItemCount(): Int {
            return singleChoiceOptions.size
        }

        override fun onBindViewHolder(holder: SingleChoiceVH, position: Int) {
            val option = singleChoiceOptions[position]
            holder.setText(option)
            holder.setEnabled(mostRecentClickedAlignment == option)
        }

        inner class SingleChoiceVH(val v: View) : RecyclerView.ViewHolder(v) {
            private val alignmentLabel: TextView = v.findViewById(R.id.alignment)
            var alignment = ""
            val adapter: SingleChoiceAdapter
                get() = this@SingleChoiceAdapter

            init {
                // Clicking a row makes it the highlight and rebinds all rows. It then records the
                // row as the explicit choice, clears the ambiguity, hides the picker and forces an
                // immediate setupStationFinder run.
                v.setOnClickListener {
                    mostRecentClickedAlignment = alignment
                    notifyDataSetChanged()
                    chosenAlignment = alignment
                    viewModel.userExplicitlyChoseAlignment = true
                    ambiguousAlignment = false
                    forceStationFinderUpdate = true
                    dismissChooseAlignmentDialog()
                    mapView?.let { setupStationFinder(it) }
                }
            }

            /**
             * Called from onBindViewHolder, so the click handler reads the name of the row it is
             * bound to.
             */
            fun setText(alignment: String) {
                this.alignment = alignment
                alignmentLabel.text = alignment
            }

            fun setEnabled(isEnabled: Boolean) {
                if (isEnabled) {
                    alignmentLabel.setTextColor(ActivityCompat.getColor(App.ctx, R.color.onstation_green))
                } else {
                    alignmentLabel.setTextColor(ActivityCompat.getColor(App.ctx, R.color.white))
                }
            }
        }
    }

}
