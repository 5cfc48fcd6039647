/*
 * Records microphone audio into MP4 files in a TapeIt folder on external storage, lists the stored
 * recordings, and lets the user share or trash several of them at once. Start and stop share one
 * button, and the visibility of the start icon decides which action a tap means. Each pause closes
 * the current file as a segment and adds its path to file_path_list, and each resume writes a new
 * file. On stop, stopRecording either stores the single file or joins all segments into one new
 * file with mp4parser. The stored row then gets the title and category picked in the category
 * dialog. The field filename names the file being written or just written, and the methods that
 * start, finish, merge, tag, scan and store a recording all read it, so it must be set before they
 * run.
 */
package com.synotra.pk.tapeit;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.pheelicks.visualizer.VisualizerViewRecording;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.mp4.Mp4FieldKey;
import org.jaudiotagger.tag.mp4.Mp4Tag;

public class RecordingFragment extends Fragment {
    private VisualizerViewRecording mVisualizerView;
    private NotificationManager mNotificationManager;
    private ImageView  img_start_recording;
    private ImageView img_stop_recording;
    private ImageView img_pause_recording;
    private ImageView img_resume_recording;
    private TextView txt_choose_categories;
    private TextView txt_recording_duration;
    private TextView txt_add_new_recording;
    private TextView txt_no_recording;
    private TextView txt_category;
    private EditText edt_title;
    private LinearLayout lin_adds;
    private LinearLayout lin_recording_bar;
    private RelativeLayout rlt_start_recording_audio;
    private RelativeLayout rlt_recording_container;
    private RelativeLayout rlt_add_title;
    private EditText edt_category;
    /**
     * Static and reassigned by initializeViews each time a fragment view is created, so it refers
     * to the list of the most recently created view.
     */
    public static ListView list_recordings;
    private RecordingAdaptor adapter;
    private DatabaseTapeIt db;
    private ArrayList<RecordingBean> list_array;

    private Resources res;
    private CountDownTimer timer;
    private Handler handler;
    private InputMethodManager action_keyboard;
    private Globals globals;

    private AdView adView;


    /**
     * A new MediaRecorder is created for every start and every resume, and finishRecording
     * releases it, so one instance covers one segment only.
     */
    private MediaRecorder recorder;

    /**
     * The sort column and order are changed by the options menu and reused whenever the list is
     * reloaded outside a new recording.
     */
    private String current_sort_col = DatabaseTapeIt.DATE_TIME;
    private String current_sort_order = DatabaseTapeIt.SORT_DESC;
    private String current_sort_order_categories = DatabaseTapeIt.SORT_ASC;

    private ArrayList<CategoriesBean> bean_category_list;
    /**
     * Paths of the segments of the current take that are already closed, in recording order, which
     * is the order mergeFiles joins them in.
     */
    private ArrayList<String> file_path_list;

    private static final String metadata_album_artist = "tape it";
    private static final String metadata_album_default = "Standard";

    private CategoriesAdaptor cat_adaptor;

    /**
     * Elapsed seconds of the take. A start resets it to 0 and a resume does not, so the shown
     * duration keeps counting across pauses.
     */
    private int timerCount;
    private Animation animation;

    /**
     * Stays 0 until a category is confirmed in the dialog, and it is not reset between takes, so
     * later recordings keep the last chosen category.
     */
    private long current_rec_category_id;

    /**
     * True from a successful recorder.start() until finishRecording runs; stopRecording uses it to
     * tell a running segment from a paused one.
     */
    private boolean isRecording;
    /**
     * Set on pause and cleared only by the stop branch of the recording bar, so a resumed take
     * still has it true; onDestroy reads it.
     */
    private boolean isPause;

    private InterstitialAd mInterstitialAd;
    private static final String BANNER_AD_ID = "YOUR_BANNER_AD_UNIT_ID";
    private static final String INTERSTITIAL_AD_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * Counts recordings finished while ads are shown; the stop branch shows an interstitial and
     * resets it when it passes 3.
     */
    private int ads_counter = 0;

    /**
     * Absolute path of the file being recorded, or of the merged file once mergeFiles has run.
     */
    private String filename;
    private File audio_folder = null;

    /**
     * Kept across dialogs; the OK button applies it only when the dialog was opened from the
     * recording bar.
     */
    private CategoriesBean selected_category = null;

    /**
     * Null or empty means no user title, in which case finishRecording fills it with a timestamp
     * so that all segments and the stored row of a take share one title.
     */
    private String user_defined_title;
    private String user_defined_category;

    /**
     * False after prepare or start fails, which makes finishRecording skip the stop and tagging,
     * and makes the start branch leave the UI unchanged.
     */
    private boolean is_recorder_prepare = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initializeViews must run before any field view is used below, since it assigns all of
        // them from this layout.
        View v = inflater.inflate(R.layout.recording_layout, container, false);
        initializeViews(v);

        list_array = new ArrayList<>();
        bean_category_list = new ArrayList<>();
        file_path_list = new ArrayList<>();
        db = new DatabaseTapeIt(getActivity());
        res = getActivity().getResources();
        handler = new Handler();
        action_keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        globals = Globals.getInstance(getActivity());


        /** Create an ad. */
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(INTERSTITIAL_AD_ID);
        requestNewInterstitial();

        // Google analytics screen tracker
        Tracker t = ((GoogleAnalyticsImplementation) getActivity().getApplication()).getTracker(GoogleAnalyticsImplementation.TrackerName.APP_TRACKER);
        t.setScreenName(getResources().getString(R.string.recording_screen));
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // The alpha blink runs from opaque to transparent in 700 ms, then reverses, and repeats
        // without end; the resume icon plays it while the recording is paused.
        animation = new AlphaAnimation(1, 0);
        animation.setDuration(700);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);


        // The banner is added only when the purchase check has finished and found no ad-free
        // purchase. Otherwise the ad strip is removed and the list loses its bottom margin.
        if (globals.isPurchasesChecked() && !(globals.isItemsPurchased())) {

            loadingAdds();
        } else {
            lin_adds.removeView(adView);
            lin_adds.setVisibility(View.GONE);
            ((ViewGroup.MarginLayoutParams) list_recordings.getLayoutParams()).setMargins(0, 0, 0, 0);
        }

        // fetch all recordings from Globals class and populate listview
        list_array = globals.getAllRecordings();
        // An empty list gets no adapter and shows the no-recordings text instead.
        // addRecordingToDatabase hides that text again after the first save.
        if (list_array.size() != 0) {
            adapter = new RecordingAdaptor(getActivity().getApplicationContext(), list_array, res, false, getActivity(),false);
            list_recordings.setAdapter(adapter);
        } else {
            txt_no_recording.setVisibility(View.VISIBLE);
        }


        //Set listview as multiselect choice mode on long click.
        list_recordings.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Long-pressing a row enters a modal action mode with several rows checkable, handled by
        // ModeCallback for share and trash.
        list_recordings.setMultiChoiceModeListener(new ModeCallback());
        // initializeTimer also attaches the click listeners of the recording controls, so the
        // buttons do nothing until it has run.
        initializeTimer();
        setHasOptionsMenu(true);

        // initialize audio folder path
        String file_path = Environment.getExternalStorageDirectory().getPath();
        // The folder is a TapeIt directory at the root of external storage, and every recording,
        // segment and merged file is written there by newFileName.
        audio_folder = new File(file_path, "TapeIt");
        //  If folder does not exist.
        if (!audio_folder.exists()) {
            // try to create it.
            audio_folder.mkdirs();
            // if creating folder failed show error message.
            if (!audio_folder.exists()) {
                // mkdirs failing is detected by checking exists() again. The dialog only informs
                // the user; recording is not blocked.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.dialog_no_sdcard_title));
                builder.setMessage(getResources().getString(R.string.dialog_no_sdcard));
                builder.setCancelable(true);
                builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            }
        }

        return v;

    }

    /**
     * Timer count refreshes after 1 sec and it shows the recording time.
     */
    private void initializeTimer() {
        timerCount = 0;
        // With Long.MAX_VALUE as the length the countdown does not end in practice, so it acts as
        // a 1-second ticker that finishRecording stops with cancel().
        timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
            public void onTick(long millisUntilFinished) {

                String time;

                // Example: timerCount 125 gives min 2 and sec 5, shown as 02:05; timerCount 3725
                // gives hours 1, min 62 and sec 5, shown as 01:02:05 with min % 60.
                int sec = timerCount % 60;
                int min = timerCount / 60;
                int hours = min / 60;
                if (hours == 0) {
                    time = String.format("%02d:%02d", min, sec);
                } else {
                    time = String.format("%02d:%02d:%02d", hours, min % 60, sec);
                }
                txt_recording_duration.setText(time);
                // The counter is raised after the display, so a tick shows the seconds completed
                // before it and the next tick shows one more.
                timerCount = timerCount + 1;

            }

            public void onFinish() {}

        };

        // One tap target serves as both start and stop: a visible start icon means no take is
        // running, and a gone start icon means a take is running or paused.
        rlt_start_recording_audio.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {


                // start recording
                if (img_start_recording.getVisibility() == View.VISIBLE) {

                    // The new name is taken before startRecording, which writes to filename.
                    filename = newFileName();


                    timerCount = 0;

                    try {
                        startRecording();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // startRecording throws IOException from prepare before it sets the flag,
                        // so the flag is cleared here and the recorder released, and the UI below
                        // stays in its idle state.
                        is_recorder_prepare = false;
                        recorder.release();
                    }


                    // Only a prepared and started recorder switches the bar to red and shows pause
                    // and stop.
                    if (is_recorder_prepare) {
                        displayNotification();
                        img_start_recording.setVisibility(View.GONE);
                        img_pause_recording.setVisibility(View.VISIBLE);
                        img_stop_recording.setVisibility(View.VISIBLE);

                        // keeps the screen ON while recording is running.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        txt_add_new_recording.setTextColor(getResources().getColor(R.color.white));
                        txt_choose_categories.setTextColor(getResources().getColor(R.color.white));
                        txt_recording_duration.setTextColor(getResources().getColor(R.color.white));
                        lin_recording_bar.setBackgroundColor(getResources().getColor(R.color.red));
                        rlt_recording_container.setBackgroundColor(getResources().getColor(R.color.red));
                    }

                    // stop recording
                } else if (img_start_recording.getVisibility() == View.GONE) {

                    // A take is stopped only after start succeeded, and start is what posts the
                    // notification and sets the manager this call uses.
                    cancelNotification();

                    img_stop_recording.setVisibility(View.GONE);
                    img_pause_recording.setVisibility(View.GONE);
                    img_resume_recording.setVisibility(View.GONE);
                    img_resume_recording.clearAnimation();

                    // Cleared here so that onDestroy, which checks isRecording or isPause, does
                    // not stop a take that has already been finished.
                    isPause = false;

                    img_start_recording.setVisibility(View.VISIBLE);
                    getActivity().getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    txt_add_new_recording.setTextColor(getResources().getColor(R.color.list_item_text_main));
                    txt_choose_categories.setTextColor(getResources().getColor(R.color.list_item_text_sub));
                    txt_recording_duration.setTextColor(getResources().getColor(R.color.list_item_text_main));
                    lin_recording_bar.setBackgroundColor(getResources().getColor(R.color.light_green));
                    rlt_recording_container.setBackgroundColor(getResources().getColor(R.color.background_color));

                    list_array.clear();
                    list_array = db.getSortedRecording(DatabaseTapeIt.DATE_TIME, DatabaseTapeIt.SORT_DESC, false);

                    // stopRecording finishes the last segment or merges all segments, then stores
                    // the row and resets the duration text.
                    stopRecording();
                    sendEventAnalytics(getString(R.string.track_new_recording), getString(R.string.recording_done));

                    // The title applies to a single take. The category fields are not cleared, so
                    // the next take keeps the chosen category.
                    user_defined_title = null;


                    // Count the number of recordings created while no ad-free purchase exists.
                    if (globals.isPurchasesChecked() && !(globals.isItemsPurchased())) {
                        ads_counter++;
                        // Example: the first three finished recordings raise the counter to 3, the
                        // fourth makes it 4, which shows the ad, loads the next one and resets to
                        // 0, so one ad shows per four recordings.
                        if (ads_counter > 3) {

                            // Display interstitial ad.
                            mInterstitialAd.show();

                            // Re-request for interstitial advertisement.
                            requestNewInterstitial();

                            // reset the ads counter.
                            ads_counter = 0;

                        }
                    }

                }

            }
        });



        img_pause_recording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is added before finishRecording closes the file, and finishRecording
                // does not change filename, so the list holds the segment that just ended.
                file_path_list.add(filename);
                img_resume_recording.setVisibility(View.VISIBLE);
                img_pause_recording.setVisibility(View.GONE);
                img_resume_recording.startAnimation(animation);
                isPause = true;
                // finishRecording stops the timer and visualizer, releases the recorder, tags the
                // segment and has it scanned, which sets isRecording to false.
                finishRecording();
            }
        });


        img_resume_recording.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Each resumed segment gets its own file so that
                                                        // earlier segments are not overwritten. timerCount
                                                        // is kept, so the duration continues where the pause
                                                        // left it.
                                                        filename = newFileName();
                                                        try {
                                                            startRecording();

                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                        img_resume_recording.setVisibility(View.GONE);
                                                        img_resume_recording.clearAnimation();
                                                        img_pause_recording.setVisibility(View.VISIBLE);


                                                    }
                                                });


        txt_add_new_recording.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog opens in recording mode, where the title row is shown and OK applies
                // the selected category to the next recording.
                manageCategories(true);


            }
        });

        txt_choose_categories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manageCategories(true);

            }

        });


    }

    @Override
    public void onConfigurationChanged (Configuration newConfig){

        super.onConfigurationChanged(newConfig);

    }

    /**
     * Request for an interstitial ad from the adMob.
     */
    private void requestNewInterstitial () {
        // The loaded ad is shown by the stop branch on every fourth recording, which then calls
        // this again to load the next one.
        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Adds the BannerView
     */
    private void loadingAdds () {
        // SMART_BANNER makes the ad width follow the screen, and the view is added to the ad strip
        // before the request is sent.
        adView = new AdView(getActivity());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(BANNER_AD_ID);

        lin_adds.addView(adView);

        // Initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)

                .build();
        adView.loadAd(adRequest);
    }

    /**
     * A new file in the TapeIt folder, named yyyy-MM-dd_HH-mm-ss.mp4 to the second. A name already
     * taken in that second, as by a segment or take started in it, gets _1, _2 and so on.
     */
    private String newFileName() {
        String current_date_time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        String name = audio_folder.getAbsolutePath() + "/" + current_date_time + ".mp4";
        // Each pass rebuilds the name from the base stamp, so the suffixes run _1, _2 and do not
        // pile up as _1_2.
        for (int i = 1; new File(name).exists(); i++)
            name = audio_folder.getAbsolutePath() + "/" + current_date_time + "_" + i + ".mp4";
        return name;
    }

    /**
     * Prepares the recorder for the current file name and starts recording.
     */
    private void startRecording() throws IOException {

        // The recorder writes AAC audio at 64000 bit/s and 44100 Hz into an MPEG-4 container, and
        // the setter calls follow the order MediaRecorder requires: source, format, encoder, then
        // output file.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(64000);
        recorder.setAudioSamplingRate(44100);
        recorder.setOutputFile(filename);
        try{
            // prepare can also throw IOException, which is not caught here and reaches the caller,
            // since the method declares it.
            recorder.prepare();
            is_recorder_prepare = true;
        }catch(IllegalStateException e){
           Toast.makeText(getActivity(),"Recording quality not supported by device!",Toast.LENGTH_LONG).show();
            e.printStackTrace();
            is_recorder_prepare = false;
            recorder.release();

        }


        // start the recorder and the duration timer once the recorder is prepared.
        try{
            if(is_recorder_prepare) {
                recorder.start();
                // The visualizer Runnable reposts itself every 50 ms until finishRecording removes
                // it.
                handler.post(updateVisualizer);

                // The timer starts from the current timerCount, which is 0 for a new take and the
                // paused value for a resumed one.
                timer.start();
                isRecording = true;

            }
        } catch(IllegalStateException e){
            // show toast when the recorder cannot be started.
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_text), Toast.LENGTH_LONG).show();
            is_recorder_prepare = false;
            recorder.release();
        }
    }

    /**
     * Picks how to close a take by isRecording and the number of closed segments. Running with one
     * or more segments: the current file is closed and added, then all are merged. Paused with two
     * or more: they are merged. Paused with one: that file is stored. Running with none: the
     * single file is closed and stored. Example: start, pause, resume, stop gives one closed
     * segment while running, so the current file becomes the second and both are merged.
     */
    private void stopRecording() {

        // Only this branch and the last one call finishRecording, because a paused take's last
        // segment was already closed by the pause button.
        if (isRecording && file_path_list.size() >= 1) {
            file_path_list.add(filename);
            finishRecording();
            /** call mergeFiles method to merge paused recordings */
            mergeFiles();
        } else if (!isRecording && file_path_list.size() > 1) {
            mergeFiles();

        } else if (!isRecording && file_path_list.size() == 1) {
            /** Adds the single recorded part to database */
            addRecordingToDatabase(user_defined_title);
            file_path_list.clear();
        } else {
            /** Adds recording to database if it was recorded in one go (means without pause) */
            finishRecording();
            addRecordingToDatabase(user_defined_title);
            file_path_list.clear();

        }


    }


    /**
     * Merges recordings
     */
    private void mergeFiles() {

        /** it will merge the recordings */
        try {

            // MovieCreator parses each segment file into a Movie. Each segment holds the single
            // audio track the recorder wrote, since no video source is set.
            Movie[] inMovies = new Movie[file_path_list.size()];

            for (int i = 0; i < file_path_list.size(); i++) {
                inMovies[i] = MovieCreator.build(file_path_list.get(i));
            }


            List<Track> audioTracks = new LinkedList<Track>();

            for (Movie m : inMovies) {
                for (Track t : m.getTracks()) {

                    audioTracks.add(t);
                }
            }

            Movie result = new Movie();

            if (audioTracks.size() > 0) {
                // AppendTrack joins the tracks one after another in list order into one track, so
                // the merged audio follows the order of file_path_list.
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            Container out = new DefaultMp4Builder().build(result);


            // The merged file gets a fresh name, so it never replaces a segment that is still
            // being read, and filename now points at it for the database row.
            filename = newFileName();
            FileChannel fc = new FileOutputStream(new File(filename)).getChannel();
            try {
                out.writeContainer(fc);
            } finally {
                fc.close();
            }

            // The row is stored before the segments are deleted, and it uses the merged file,
            // which is not passed through finishRecording's tagging or media scan here.
            addRecordingToDatabase(user_defined_title);
            /** delete all paused recording files */
            for (int i = 0; i < file_path_list.size(); i++) {
                File fileOrDirectory = new File(file_path_list.get(i));
                if (fileOrDirectory.isDirectory()) {
                    for (File child : fileOrDirectory.listFiles())
                        child.delete();
                }
                fileOrDirectory.delete();
            }

            // Clearing the list makes the next take start with no segments, which stopRecording
            // relies on to choose its branch.
            file_path_list.clear();


        } catch (Exception e) {
            // An unreadable segment, such as one that a failed stop left without data, ends here
            // too. The segments stay on disk, but they are not merged into the next take.
            e.printStackTrace();
            file_path_list.clear();
        }

    }

    /**
     * Stops the recorder, writes title and category metadata and adds the file to the media library.
     */
    private void finishRecording(){

        // A recorder whose prepare or start failed was already released, so stopping or tagging it
        // is skipped.
        if(is_recorder_prepare) {
            try {
                // The timer and the visualizer callback are stopped before the recorder, so the
                // Runnable does not poll a recorder that is about to be released.
                timer.cancel();
                handler.removeCallbacks(updateVisualizer);
                recorder.stop();
            } catch (RuntimeException e) {
            } finally {
                // Releasing in finally frees the recorder even when stop throws, and isRecording
                // is cleared in both cases.
                recorder.release();
                isRecording = false;
            }


            /** sets title and category to metadata if user modifies title and category during recording */
            String title = user_defined_title;

            // An empty title is treated the same as null. The timestamp then stays the take's title,
            // so the row that addRecordingToDatabase stores carries the title of the file's tag.
            if(title == null || title.equals(""))
                user_defined_title = title = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

            // A null category is tagged as the Standard album, while the database row uses
            // current_rec_category_id, which is 0 until a category is picked.
            String category = user_defined_category;

            if (category == null)
                category = metadata_album_default;


            try {
                // jaudiotagger reads the MP4 file, sets title, album artist and album (the
                // category) on its tag, and writes it back in place. Any failure is printed and
                // the file stays untagged.
                AudioFile af = AudioFileIO.read(new File(filename));
                Mp4Tag tag = (Mp4Tag) af.getTag();
                tag.setField(tag.createField(Mp4FieldKey.TITLE, title));
                tag.setField(tag.createField(Mp4FieldKey.ALBUM_ARTIST, metadata_album_artist));
                tag.setField(tag.createField(Mp4FieldKey.ALBUM, category));
                AudioFileIO.write(af);
            } catch (Exception ex) {
                ex.printStackTrace();

            }

            // The scan makes the file visible to other media apps; it needs filename to point at
            // the closed file.
            addRecordingToMediaLibrary();


            // Restores the bar's label, which addTitle had replaced with the user title.
            txt_add_new_recording.setText(getResources().getString(R.string.new_recording));
        }
    }

    /**
     * Method adds file to android media library.
     */
    private void addRecordingToMediaLibrary() {
        File f = new File(filename);
        Uri contentUri = Uri.fromFile(f);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Builds a RecordingBean from the current filename, the duration text shown by the timer, the
     * time of the call and the chosen category id, and stores it. Then the list is reloaded newest
     * first.
     */
    private void addRecordingToDatabase(String title){
        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT,
                SimpleDateFormat.SHORT, Locale.getDefault());
        Date rec_date = new Date();
        String current_date_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // The duration is read from the display, so it is what the last timer tick showed, such as
        // 01:02:05, and not a value measured from the file.
        String duration = txt_recording_duration.getText().toString();


        // A caller passing null or an empty title gets the current timestamp in yyyy-MM-dd
        // HH:mm:ss, the same format finishRecording uses.
        if(title == null || title.equals("")){
            title = current_date_time;
        }

        RecordingBean recording = new RecordingBean();
        recording.setDate(rec_date);
        recording.setDuration(duration);
        recording.setTitle(title);
        recording.setCategory_id(current_rec_category_id);
        recording.setFile_path(filename);

        db.addRecording(recording);
        // The reload uses date descending whatever sort the menu set, so a new recording appears
        // at the top.
        list_array = db.getSortedRecording(DatabaseTapeIt.DATE_TIME, DatabaseTapeIt.SORT_DESC, false);
        adapter = new RecordingAdaptor(getActivity().getApplicationContext(), list_array, res, false, getActivity(),false);
        list_recordings.setAdapter(adapter);
        txt_no_recording.setVisibility(View.GONE);
        // Resetting the text here means the duration of one take does not carry into the next row.
        txt_recording_duration.setText(getResources().getString(R.string.duration));

    }


    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){

        super.onCreateOptionsMenu(menu, inflater);
    }


    private void sendEventAnalytics(String category, String action){

        // The application object is cast to GoogleAnalyticsImplementation to get the app tracker,
        // so this works only while the activity's application is that type.
        Tracker t = ((GoogleAnalyticsImplementation) getActivity().getApplication()).getTracker(GoogleAnalyticsImplementation.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        int id = item.getItemId();

        // Each sort item sets both the column and the order and sends one analytics event. The
        // settings item opens the category dialog in edit mode instead.
        if (id == R.id.sort_by_title_asc) {
            current_sort_col = DatabaseTapeIt.TITLE;
            current_sort_order = DatabaseTapeIt.SORT_ASC;
            sendEventAnalytics(getString(R.string.track_sort_by_asc_title), getString(R.string.event_clicked));

        } else if (id == R.id.sort_by_title_desc) {
            current_sort_col = DatabaseTapeIt.TITLE;
            current_sort_order = DatabaseTapeIt.SORT_DESC;
            sendEventAnalytics(getString(R.string.track_sort_by_desc_title), getString(R.string.event_clicked));

        } else if (id == R.id.sort_by_date_asc) {
            current_sort_col = DatabaseTapeIt.DATE_TIME;
            current_sort_order = DatabaseTapeIt.SORT_ASC;
            sendEventAnalytics(getString(R.string.track_sort_by_asc_date), getString(R.string.event_clicked));

        } else if (id == R.id.sort_by_date_desc) {
            current_sort_col = DatabaseTapeIt.DATE_TIME;
            current_sort_order = DatabaseTapeIt.SORT_DESC;
            sendEventAnalytics(getString(R.string.track_sort_by_desc_date), getString(R.string.event_clicked));

        } else if (id == R.id.action_setting) {
            manageCategories(false);
        }

        // The list is reloaded for every item, including ids not matched above.
        list_array = db.getSortedRecording(current_sort_col, current_sort_order, false);
        adapter = new RecordingAdaptor(getActivity(), list_array, res, false, getActivity(),false);
        list_recordings.setAdapter(adapter);

        return true;
    }


    /**
     * Opens the category dialog. isManageCategories true comes from the recording bar and shows
     * the title row; false comes from the settings menu, hides it, and makes OK leave the
     * recording category unchanged.
     */
    private void manageCategories(final boolean isManageCategories) {


            final Views dialog_views = new Views();
            /** Create Alert Dialog box and set custom view for setCustomTitle method. */
            dialog_views.dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            /** Setting custom view for dialog box. */
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_categories, null, false);
            if(!isManageCategories){
            dialog_views.dialog.setTitle(getResources().getString(R.string.dialog_edit_menu_category));
            }else{
                dialog_views.dialog.setTitle(getResources().getString(R.string.dialog_header));
            }
            dialog_views.dialog.setView(view);


            // The dialog is created before its views are wired, and the listeners below close over
            // alertDialog and dialog_views.
            final AlertDialog alertDialog = dialog_views.dialog.create();
            alertDialog.getWindow().setBackgroundDrawable(null);

            dialog_views.initializeViews(view);

            // These editors and the title row are stored in fragment fields, so addTitle and
            // addCategory act on the views of the most recently opened dialog.
            edt_title = (EditText) view.findViewById(R.id.edttitle);
            edt_category = (EditText) view.findViewById(R.id.edtcategory);
            rlt_add_title = (RelativeLayout) view.findViewById(R.id.rltaddtitle);

        if(!isManageCategories){
           rlt_add_title.setVisibility(View.GONE);
        }



            CategoriesBean default_val = new CategoriesBean();
            default_val.setCategory_name(getResources().getString(R.string.default_category));


            /** inflates a category item view and hides its edit and delete icons. */
            View view_default = getActivity().getLayoutInflater().inflate(R.layout.categories_items, null);

            // This inflated item view is not added to the dialog, so hiding its icons has no
            // visible effect.
            ImageView img_edit = (ImageView) view_default.findViewById(R.id.imgedit);
            ImageView img_delete = (ImageView) view_default.findViewById(R.id.imgdelete);

            img_edit.setVisibility(View.GONE);
            img_delete.setVisibility(View.GONE);


            /** Set all categories into the CategoriesAdaptor. */
            bean_category_list = db.getAllCategories(current_sort_order_categories);


            // When the database has no categories, one named by the default_category string is
            // stored and listed, so the dialog is never empty.
            if(bean_category_list.size() == 0){
                bean_category_list.add(0,default_val);

                db.addCategory(default_val);
            }


            if (bean_category_list.size() != 0) {
                cat_adaptor = new CategoriesAdaptor(getActivity(), bean_category_list);
                dialog_views.list_categories.setAdapter(cat_adaptor);
            }

            dialog_views.list_categories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,int position, long id){
                    // Categories are reloaded with the same sort order as the adapter, so position
                    // points at the clicked row.
                    bean_category_list = db.getAllCategories(current_sort_order_categories);
                    // The bean comes from a fresh database read, and txt_category is the label
                    // inside the clicked row; the OK button reads both.
                    selected_category = bean_category_list.get(position);
                    txt_category = (TextView)view.findViewById(R.id.txtcategories);


                }
            });

            // Tapping the dialog's main area commits whichever editor is open, title first.
            dialog_views.dialog_main.setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick (View v){
                    if (edt_title.getVisibility() == View.VISIBLE) {
                        addTitle(dialog_views);
                    } else if (edt_category.getVisibility() == View.VISIBLE) {
                        addCategory(dialog_views);

                    }
                }
            });




            //add new category
            dialog_views.img_add_category.setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick (View view){

                    // An open title editor is committed first, so at most one editor is visible.
                    if (edt_title.getVisibility() == View.VISIBLE) {
                        addTitle(dialog_views);

                    }

                    dialog_views.img_add_category.setVisibility(View.GONE);
                    dialog_views.txt_user_defined_category.setVisibility(View.GONE);
                    edt_category.setVisibility(View.VISIBLE);
                    edt_category.requestFocus();
                    // The field is cleared on open, so each new category starts from empty text.
                    edt_category.setText("");
                    action_keyboard.showSoftInput(edt_category, InputMethodManager.SHOW_IMPLICIT);
                }
            });


            edt_category.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
            public boolean onEditorAction (TextView textView,int actionId, KeyEvent event){
                    // Any editor action, such as the keyboard's done key, stores the typed text as
                    // a new category. Returning false lets the default handling of the action
                    // continue.
                    addCategory(dialog_views);


                    /** Set event to record collection of new categories through google analytics. */
                    Tracker t = ((GoogleAnalyticsImplementation) getActivity().getApplication()).getTracker(GoogleAnalyticsImplementation.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("track category list")
                            .setAction("new category added")
                            .setLabel("category")
                            .build());

                    return false;
                }
            });

            //add new title
            dialog_views.img_add_title.setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick (View view){

                    // The same one-editor rule as for categories: an open category editor is
                    // committed before the title editor opens.
                    if (edt_category.getVisibility() == View.VISIBLE) {
                        addCategory(dialog_views);
                    }

                    dialog_views.img_add_title.setVisibility(View.GONE);
                    dialog_views.txt_user_defined_title.setVisibility(View.GONE);
                    edt_title.setVisibility(View.VISIBLE);
                    edt_title.requestFocus();
                    action_keyboard.showSoftInput(edt_title, InputMethodManager.SHOW_IMPLICIT);

                }
            });

                edt_title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                        addTitle(dialog_views);
                        return false;
                    }
                });


            dialog_views.txt_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View view){

                    // The selection applies only in recording mode and only when a row was clicked
                    // in this or an earlier dialog. It sets the database id, the bar label and the
                    // metadata album together.
                    if(isManageCategories) {
                        if (selected_category != null) {
                            current_rec_category_id = selected_category.getId();
                            txt_choose_categories.setText(txt_category.getText().toString());
                            user_defined_category = selected_category.getCategory_name().toString();
                        }

                    }

                    // The recordings list is reloaded with the menu sort on every OK, since
                    // categories may have changed.
                    list_array = db.getSortedRecording(current_sort_col,
                            current_sort_order, false);
                    adapter = new RecordingAdaptor(getActivity(), list_array, res, false, getActivity(),false);
                    list_recordings.setAdapter(adapter);
                    alertDialog.cancel();

                }
            });

            alertDialog.show();
        }

           /**
            * The typed title is kept even when empty; finishRecording and addRecordingToDatabase
            * then use a timestamp. Only a non-empty title replaces the bar label.
            */
           private void addTitle( Views dialog_views){
                user_defined_title = edt_title.getText().toString();
                dialog_views.img_add_title.setVisibility(View.VISIBLE);
                dialog_views.txt_user_defined_title.setVisibility(View.VISIBLE);
                if (!user_defined_title.isEmpty()) {
                    txt_add_new_recording.setText(user_defined_title);
                    dialog_views.txt_user_defined_title.setText(user_defined_title);


                }
                edt_title.setVisibility(View.GONE);
                action_keyboard.hideSoftInputFromWindow(edt_title.getWindowToken(), 0);
            }

        /**
         * The typed name is inserted, and the dialog list is then reloaded from the database with
         * the dialog's sort order, so the new row is placed as the sort puts it and positions
         * match what onItemClick reads.
         */
        private void addCategory( Views dialog_views) {
            String cat_value = edt_category.getText().toString();
            CategoriesBean new_category = new CategoriesBean();
            new_category.setCategory_name(cat_value);
            long id = db.addCategory(new_category);

            /** sets category id of newly added category */
            new_category.setId(id);
            bean_category_list.add(new_category);

            bean_category_list = db.getAllCategories(current_sort_order_categories);
            cat_adaptor = new CategoriesAdaptor(getActivity(), bean_category_list);
            dialog_views.list_categories.setAdapter(cat_adaptor);
            dialog_views.img_add_category.setVisibility(View.VISIBLE);
            dialog_views.txt_user_defined_category.setVisibility(View.VISIBLE);
            edt_category.clearFocus();
            edt_category.setVisibility(View.GONE);

            action_keyboard.hideSoftInputFromWindow(edt_category.getWindowToken(), 0);


        }




    /**
     * Displays a notification while a recording is running.
     */
    protected void displayNotification() {


        // The notification opens NotificationActivity as a launcher-style MAIN intent when tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity());

        // Set Notification Title
        mBuilder.setContentTitle(getResources().getString(R.string.app_name));

        // Set Notification Text
        mBuilder.setContentText(getResources().getString(R.string.notification_text));

        // Set Notification Icon
        mBuilder.setSmallIcon(R.drawable.tapeit_icon_notification);

        final Intent intent = new Intent(getActivity().getApplicationContext(), NotificationActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code 0 and flags 0 give one PendingIntent that later calls reuse for this same
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity( getActivity(), 0, intent, 0);
        mBuilder.setContentIntent(pendingIntent);

        // Get reference to notification manager.
        mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification and post it.
        mNotificationManager.notify(0, mBuilder.build());


    }


    /**
     * Cancels notification so notification can be removed.
     */
    protected void cancelNotification() {
        // mNotificationManager is assigned only in displayNotification, so this call needs that to
        // have run first.
        mNotificationManager.cancel(0);
    }



    /**
     * Find view by id for all xml ids.
     */
    private void initializeViews(View v) {


        txt_choose_categories = (TextView) v.findViewById(R.id.txtchoosecategories);

        txt_add_new_recording = (TextView) v.findViewById(R.id.txtAddRecording);
        txt_recording_duration = (TextView) v.findViewById(R.id.txtduration);

        img_start_recording = (ImageView) v.findViewById(R.id.imgstartrecording);
        img_stop_recording = (ImageView) v.findViewById(R.id.imgstoprecording);

        lin_adds = (LinearLayout) v.findViewById(R.id.linAdds);

        list_recordings = (ListView) v.findViewById(R.id.listrecordings);
        txt_no_recording = (TextView) v.findViewById(R.id.txtnorecording);

        lin_recording_bar = (LinearLayout) v.findViewById(R.id.linrecordingbartop);
        rlt_start_recording_audio = (RelativeLayout) v.findViewById(R.id.rltstartrecordingaudio);
        rlt_recording_container = (RelativeLayout) v.findViewById(R.id.recordingcontainer);

        mVisualizerView = (VisualizerViewRecording) v.findViewById(R.id.visualizerView);

        img_pause_recording = (ImageView) v.findViewById(R.id.imgpauserecording);
        img_resume_recording = (ImageView) v.findViewById(R.id.imgresumerecording);
    }


    //ModeCallBack class perform various functions on multiple choice items.
    public class ModeCallback implements AbsListView.MultiChoiceModeListener {
        /**
         * Entering the action mode shows the share and trash menu and rebuilds the adapter over
         * list_array with its last argument true; onDestroyActionMode rebuilds it with false.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.share_recordings, menu);

            mode.setTitle(getResources().getString(R.string.select_listview_items));
            adapter = new RecordingAdaptor(getActivity(), list_array, res, false, getActivity(),true);
            list_recordings.setAdapter(adapter);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }


        /**
         * An app picked from the list is targeted directly through its component. A null appInfo
         * leaves the intent implicit, so the system chooses the receiver.
         */
        private void share(ResolveInfo appInfo, ArrayList<Uri> files) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            sendIntent.setType("audio/*");

            if (appInfo != null) {
                sendIntent.setComponent(new ComponentName(appInfo.activityInfo.packageName, appInfo.activityInfo.name));
            }

            startActivity(sendIntent);

        }


        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.action_share:
                    // Checked positions index list_array, because the action mode's adapter is
                    // built over it.
                    SparseBooleanArray checkedItemPositions = list_recordings.getCheckedItemPositions();
                    int itemCount = list_recordings.getCount();

                    final ArrayList<Uri> files = new ArrayList<Uri>();

                    // Rows are scanned from the last to the first, so the files are added in
                    // reverse list order.
                    for (int i = itemCount - 1; i >= 0; i--) {
                        if (checkedItemPositions.get(i)) {

                            files.add(Uri.parse("file:///" + list_array.get(i).getFile_path()));
                        }
                    }

                    if (files.size() > 0) {

                        final PackageManager pm = getActivity().getPackageManager();
                        final Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                        share.setType("audio/*");

                        // Only activities that accept several audio streams at once are offered.
                        // The label of each entry is its process name, and the tap uses the
                        // ResolveInfo at the same index.
                        final List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);

                        final List<String> apps = new ArrayList<String>();


                        for (int i = 0; i < resInfo.size(); i++) {
                            // collect the process name of each app that can handle the share
                            ResolveInfo ri = resInfo.get(i);


                            String processName = ri.activityInfo.processName;
                            apps.add(processName);
                        }

                        if (resInfo.size() > 0) {

                            final ArrayAdapter<String> adapter = new SharingAdaptor(
                                    getActivity(), android.R.layout.select_dialog_item, apps, resInfo);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Share via")
                                    .setAdapter(adapter,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int item) {
                                                    // files and resInfo are final locals, so this click
                                                    // can still use them after mode.finish() below has
                                                    // closed the action mode.
                                                    share(resInfo.get(item), files);

                                                    /** Set event to record number of shares on each app package through google analytics. */
                                                    sendEventAnalytics(resInfo.get(item).activityInfo.packageName + "(" +
                                                            resInfo.get(item).loadLabel(pm).toString() + ")", getString(R.string.file_shared));


                                                }
                                            }).show();


                        }

                    }

                    // The action mode ends right after the dialog is shown; the share happens
                    // later, when the user taps an app.
                    mode.finish();
                    break;

                case R.id.action_trash:
                    // The checked positions index list_array, which the action mode's adapter
                    // shows, so list_array is reloaded only after every checked row is trashed.
                    checkedItemPositions = list_recordings.getCheckedItemPositions();
                    itemCount = list_recordings.getCount();

                    // iterate through each checked recording and write them in trash.
                    for (int i = itemCount - 1; i >= 0; i--) {
                        if (checkedItemPositions.get(i)) {
                            // Rows are only marked as trashed in the database, and the files stay
                            // on disk. The reload below uses false, which returns the untrashed
                            // rows the list shows.
                            db.updateTrashRecording(list_array.get(i), true);
                        }
                    }
                    list_array = db.getSortedRecording(current_sort_col,
                            current_sort_order, false);

                    Toast.makeText(getActivity(), getResources().getString(R.string.action_saved_in_trash), Toast.LENGTH_SHORT).show();
                    adapter = new RecordingAdaptor(getActivity(), list_array, res, false, getActivity(),false);
                    list_recordings.setAdapter(adapter);

                    // An empty result detaches the adapter and shows the no-recordings text.
                    if (list_array.size() == 0) {
                        list_recordings.setAdapter(null);
                        txt_no_recording.setVisibility(View.VISIBLE);
                    }
                    mode.finish();
                    break;

                default:
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the action mode restores the normal adapter over the current list_array,
            // including after a trash reload.
            adapter = new RecordingAdaptor(getActivity(), list_array, res, false, getActivity(),false);
            list_recordings.setAdapter(adapter);

        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            // Example: three checked rows give the subtitle "3 " followed by the
            // total_list_item_selected string; one row uses its own string and none clears the
            // subtitle.
            final int checkedCount = list_recordings.getCheckedItemCount();
            switch (checkedCount) {
                case 0:
                    mode.setSubtitle(null);
                    break;
                case 1:
                    mode.setSubtitle(getResources().getString(R.string.one_list_item_selected));
                    break;
                default:
                    mode.setSubtitle(checkedCount + " " + getResources().getString(R.string.total_list_item_selected));
                    break;
            }

        }
    }

    @Override
    public void onStart() {
        // Reporting start and stop to Google Analytics lets it track how long the screen is
        // visible.
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
        super.onStart();
    }

    @Override
    public void onStop() {
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
        super.onStop();
    }

    @Override
    public void onDestroy() {

        // Leaving while recording or paused still closes, merges and stores the take, and removes
        // its notification as the stop button does.
        if(isRecording || isPause) {
            stopRecording();
            cancelNotification();
        }

        super.onDestroy();
    }



    /**
     * To refresh visualizer after given time interval.
     */
    Runnable updateVisualizer = new Runnable() {
        // Runs on the handler's thread every 50 ms, about 20 samples a second, from startRecording
        // until finishRecording removes it.
        @Override
        public void run() {
            // getMaxAmplitude returns the peak since its previous call, so each value covers
            // roughly the last 50 ms.
            int x = recorder.getMaxAmplitude();
            mVisualizerView.addAmplitude(x); // update the VisualizeView
            mVisualizerView.invalidate(); // refresh the VisualizerView
            // update in 50 milliseconds
            handler.postDelayed(this, 50L);
        }
    };

}
