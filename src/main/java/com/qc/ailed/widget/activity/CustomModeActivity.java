/*
 * Edits one custom lighting mode: a name, a speed, a type chosen with three radio buttons, and a
 * grid of color slots that each hold a color and a brightness. setupUi fills the screen either
 * from a ScheduleData passed in the intent or with a new 16-slot default, then wires the grid, the
 * speed bar and the save button. Tapping a slot opens a ContentDialog whose picker and brightness
 * bar write through shared fields into that slot's Resolution, and a long press resets the slot.
 * Save reads the stored mode list, appends or replaces the entry at the intent's position and
 * writes the whole list back.
 */
package com.qc.ailed.widget.activity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qc.ailed.R;
import com.qc.ailed.adapter.CustomColorAdapter;
import com.qc.ailed.model.Resolution;
import com.qc.ailed.model.ScheduleData;
import com.qc.ailed.util.PreferenceStore;
import com.qc.ailed.widget.ColorPickView;
import com.qc.ailed.widget.MyGridView;
import com.qc.ailed.widget.dialog.ContentDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class CustomModeActivity extends AppCompatActivity {

    /**
     * Color chosen in the open dialog; -1 means none, and OK writes the slot only when it is not
     * -1.
     */
    private int selectedColor = -1;
    /**
     * Holds the slot list shown in the grid; OK, the long-press reset and copyAdapterItems all
     * reach the slots through it.
     */
    private CustomColorAdapter adapter;
    /**
     * Taken from the edited mode, then changed by the speed seek bar listener, which is attached
     * after the initial progress is set.
     */
    private int speed = 100;
    /**
     * Preview views of the most recently opened dialog; each grid tap rebinds them, and
     * updatePreview skips any that are still null.
     */
    private TextView redText;
    private TextView greenText;
    private TextView blueText;
    private View colorResult;

    /**
     * Per-id cache for findCachedView, created on first use.
     */
    private HashMap<Integer, View> viewCache;



    /**
     * setup initial UI and event listener.
     */
    private final void setupUi() {


        // Index of the edited entry in the stored mode list, or -1 for a new mode; the save
        // listener reads it through this holder.
        Ref.IntRef pos = new Ref.IntRef();
        pos.element = getIntent().getIntExtra("pos", -1);

        // Slot list handed to the adapter, filled below either from the passed mode or with
        // defaults.
        Ref.ObjectRef<ArrayList<Resolution>> itemList = new Ref.ObjectRef<>();
        itemList.element = new ArrayList<>();

        // When present, its fields are reused: startMinute carries the speed, endMinute the type
        // (0, 1 or 2) and segments the slots.
        ScheduleData modeEntity = (ScheduleData) getIntent().getSerializableExtra("modeEntity");
        if (modeEntity != null) {
            //set mode label
            ((EditText) this.findCachedView(R.id.activity_custom_mode_txtName)).setText(modeEntity.getLabel());

            //set mode speed.
            SeekBar seekBarSpeed = (SeekBar) this.findCachedView(R.id.activity_custom_mode_seekBarSpeed);
            Intrinsics.checkExpressionValueIsNotNull(seekBarSpeed, "activity_custom_mode_seekBarSpeed");
            seekBarSpeed.setProgress(modeEntity.getStartMinute());
            speed = modeEntity.getStartMinute();

            TextView tvSpeedValue = (TextView) this.findCachedView(R.id.activity_custom_mode_tvSpeedValue);
            Intrinsics.checkExpressionValueIsNotNull(tvSpeedValue, "activity_custom_mode_tvSpeedValue");
            tvSpeedValue.setText(String.valueOf(modeEntity.getStartMinute()));


            // Any endMinute other than 0, 1 or 2 leaves the radio buttons as the layout sets them.
            if (modeEntity.getEndMinute() == 0) {
                //set mode type.
            RadioButton  mRb_Gradual = (RadioButton) this.findCachedView(R.id.activity_custom_mode_rb_Gradual);
                Intrinsics.checkExpressionValueIsNotNull(mRb_Gradual, "activity_custom_mode_rb_Gradual");
                mRb_Gradual.setChecked(true);
            } else if(modeEntity.getEndMinute() == 1) {
                //set mode type.
                RadioButton  mRb_Juimp = (RadioButton) this.findCachedView(R.id.activity_custom_mode_rb_Juimp);
                Intrinsics.checkExpressionValueIsNotNull(mRb_Juimp, "activity_custom_mode_rb_Juimp");
                mRb_Juimp.setChecked(true);
            }else if(modeEntity.getEndMinute() == 2){
                //set mode type.
                RadioButton  mRb_Strobe = (RadioButton) this.findCachedView(R.id.activity_custom_mode_rb_Strobe);
                Intrinsics.checkExpressionValueIsNotNull(mRb_Strobe, "activity_custom_mode_rb_Strobe");
                mRb_Strobe.setChecked(true);
            }
            ArrayList<Resolution> arrayList = itemList.element;
            if(arrayList!=null) {
                arrayList.addAll(modeEntity.getSegments());
            }


            // The title text is cleared when an existing mode is edited.
            TextView tvTitle = (TextView) this.findCachedView(R.id.activity_custom_mode_tvTitle);
            Intrinsics.checkExpressionValueIsNotNull(tvTitle, "activity_custom_mode_tvTitle");
            tvTitle.setText("");
        } else {
            ArrayList<Resolution> arrayList = itemList.element;
            // A new mode starts with red, green and blue at brightness 100, followed by 13 blank
            // slots (brightness -1, color 0), giving 16 slots in all.
            if(arrayList!=null) { arrayList.add(new Resolution(100, Color.RED)); }
            if(arrayList!=null) { arrayList.add(new Resolution(100, Color.GREEN)); }
            if(arrayList!=null) { arrayList.add(new Resolution(100, Color.BLUE)); }

            for (int i = 0; i < 16 - 3; i++) {
                if(arrayList!=null) { arrayList.add(new Resolution(-1, 0)); }
            }
            ((EditText) this.findCachedView(R.id.activity_custom_mode_txtName)).setText("新模式");
        }


        //set gridView adapter.
        adapter = new CustomColorAdapter(this, itemList.element);
        // The adapter must be set on the grid before the click listeners below can find slots by
        // position.
        MyGridView gridView = (MyGridView) this.findCachedView(R.id.gvCustomMode);
        Intrinsics.checkExpressionValueIsNotNull(gridView, "gvCustomMode");
        gridView.setAdapter(this.adapter);


        Ref.IntRef light = new Ref.IntRef();
        // Brightness shared by every dialog opened from this grid. Opening a dialog sets it to the
        // bar's starting value and the bar changes it, so OK stores the value the bar shows.
        light.element = 100;
        ((MyGridView) this.findCachedView(R.id.gvCustomMode)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                //show color select dialog.
                View contentView = LayoutInflater.from(CustomModeActivity.this).inflate(R.layout.dialog_select_color, null);
                Intrinsics.checkExpressionValueIsNotNull(contentView, "contentView");

                //set rgb info.
                redText = (TextView) contentView.findViewById(R.id.tvRed);
                greenText = (TextView) contentView.findViewById(R.id.tvGreen);
                blueText = (TextView) contentView.findViewById(R.id.tvBlue);
                colorResult = contentView.findViewById(R.id.viewColorResult);

                final ColorPickView colorPickView = (ColorPickView) contentView.findViewById(R.id.color_picker_view);

                Resolution resolution = null;
                ArrayList<Resolution> arrayList = itemList.element;
                if(arrayList!=null) { resolution = arrayList.get(position);}

                Intrinsics.checkExpressionValueIsNotNull(resolution, "itemList?.get(position)");
                // Starts from the slot's current color, so OK without touching the picker keeps
                // it. A blank slot (color 0) starts at -1, so it stays blank.
                selectedColor = resolution.getHeight() == 0 ? -1 : resolution.getHeight();

                // Every picker change updates selectedColor and the RGB preview, so OK stores the
                // last color picked.
                colorPickView.setOnColorChangedListener(new ColorPickView.OnColorChangedListener() {
                    @Override
                    public final void onColorChanged(int colorType) {

                        selectedColor = colorType;
                        refreshPreview(colorType);
                    }
                });

                // Kept in a holder so the brightness bar listener below can update the value
                // label.
                final Ref.ObjectRef<TextView> lightText = new Ref.ObjectRef<>();
                        lightText.element = (TextView) contentView.findViewById(R.id.tvLight);

                //set light progress.
                SeekBar seekBar = (SeekBar) contentView.findViewById(R.id.seekBar);
                // Blank slots (width -1) start the bar at 100. This setProgress runs before the
                // listener is attached, so light.element takes the value here.
                seekBar.setProgress(resolution.getWidth() == -1 ? 100 : resolution.getWidth());
                light.element = seekBar.getProgress();
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        light.element = progress;
                        lightText.element.setText(String.valueOf(light.element));
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seek) {
                    }
                });



                //create dailog.
                final Ref.ObjectRef<ContentDialog> dialogRef = new Ref.ObjectRef<>();
                        // Kept in a holder so both button listeners can dismiss this dialog.
                        dialogRef.element = new ContentDialog(CustomModeActivity.this, contentView);
                        dialogRef.element.show();


                //ok btn listener
                TextView mTvOK = (TextView) contentView.findViewById(R.id.mTvOK);
                mTvOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // With no color chosen, for example a blank slot left untouched, OK only
                        // closes the dialog, and any brightness change is dropped too.
                        if (selectedColor != -1) {
                            List<Resolution> colors = null;
                            CustomColorAdapter localCustomColorAdapter = adapter;
                            if (localCustomColorAdapter != null) {
                                colors = localCustomColorAdapter.getColors();
                            }
                            if (colors == null) {
                                Intrinsics.throwNpe();
                            }
                            Resolution color = colors.get(position);
                            if (color == null) {
                                Intrinsics.throwNpe();
                            }
                            // Color goes to height and brightness to width, the same fields the
                            // dialog read from when it opened.
                            color.setHeight(selectedColor);
                            color.setWidth(light.element);

                            if (localCustomColorAdapter != null) {
                                // Redraws the grid so the slot shows its new color.
                                localCustomColorAdapter.notifyDataSetChanged();
                            }
                        }
                        // Runs whether or not anything was written.
                        dialogRef.element.dismiss();
                    }
                });
                //取消按钮
                TextView mTvCancel = (TextView) contentView.findViewById(R.id.mTvCancel);
                mTvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        dialogRef.element.dismiss();
                    }
                });


            }
        });
        ((MyGridView) this.findCachedView(R.id.gvCustomMode)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Returns true to consume the long press, so the item click does not also open the
            // dialog.
            public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                CustomColorAdapter localCustomColorAdapter = adapter;
                if (localCustomColorAdapter != null) {
                    localCustomColorAdapter.resetItem(position);
                }

                return true;
            }
        });
        ((SeekBar) this.findCachedView(R.id.activity_custom_mode_seekBarSpeed)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speed = progress;
                TextView tvSpeedValue = (TextView) findCachedView(R.id.activity_custom_mode_tvSpeedValue);
                Intrinsics.checkExpressionValueIsNotNull(tvSpeedValue, "activity_custom_mode_tvSpeedValue");
                tvSpeedValue.setText(String.valueOf(progress));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });




        ((ImageButton) this.findCachedView(R.id.activity_custom_mode_btnBack)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                finish();
            }
        });
        ((Button) this.findCachedView(R.id.activity_custom_mode_btnSave)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {

                //读取本地存储的自定义模式
                List<ScheduleData> modeList = PreferenceStore.INSTANCE.getItems(CustomModeActivity.this, "modeListData");
                if (modeList == null) {
                    modeList = new ArrayList<>();
                }
                // The name is saved exactly as typed, even when it is empty.
                EditText txtName = (EditText) findCachedView(R.id.activity_custom_mode_txtName);
                Intrinsics.checkExpressionValueIsNotNull(txtName, "activity_custom_mode_txtName");
                String name = txtName.getText().toString();

                // 渐变: 0 跳变: 1 闪烁: 2

                int modeType = 0;
                RadioButton rb_Gradual = (RadioButton) findCachedView(R.id.activity_custom_mode_rb_Gradual);
                Intrinsics.checkExpressionValueIsNotNull(rb_Gradual, "activity_custom_mode_rb_Gradual");
                if (!rb_Gradual.isChecked()) {
                    RadioButton rb_Juimp = (RadioButton) findCachedView(R.id.activity_custom_mode_rb_Juimp);
                    Intrinsics.checkExpressionValueIsNotNull(rb_Juimp, "activity_custom_mode_rb_Juimp");
                    if (rb_Juimp.isChecked()) {
                         modeType =1;
                        } else {
                        RadioButton rb_Strobe = (RadioButton) findCachedView(R.id.activity_custom_mode_rb_Strobe);
                        Intrinsics.checkExpressionValueIsNotNull(rb_Strobe, "activity_custom_mode_rb_Strobe");
                        if (rb_Strobe.isChecked()) {
                            modeType =2;
                        }
                    }
                }



                // A new mode is appended at the end; otherwise the entry at pos is updated in
                // place, so pos must still index the stored list.
                if (pos.element == -1) {
                    ScheduleData scheduleData = new ScheduleData();
                    scheduleData.setLabel(name);
                    scheduleData.setStartMinute(speed);
                    scheduleData.setEndMinute(modeType);
                    // Stores copies, so later grid edits cannot reach the saved slots.
                    scheduleData.setSegments(copyAdapterItems());
                    modeList.add(scheduleData);

                } else {
                    modeList.get(pos.element).setLabel(name);
                    modeList.get(pos.element).setStartMinute(speed);
                    modeList.get(pos.element).setEndMinute(modeType);
                    modeList.get(pos.element).setSegments(copyAdapterItems());
                }
                // The whole list is written back before the screen closes.
                PreferenceStore.INSTANCE.putItems(CustomModeActivity.this, "modeListData", modeList);
                finish();
            }
        });

    }


    /**
     * Splits an ARGB int into its channels by mask and shift and ignores alpha; for example
     * 0xFF3366CC gives R 51, G 102 and B 204, which are shown in the texts, while the full color
     * becomes the preview background.
     */
    private final void updatePreview(int colorType) {
        int r = (16711680 & colorType) >> 16;
        int g = (65280 & colorType) >> 8;
        int b = colorType & 255;
        if (redText != null) {
            redText.setText("R " + r);
        }
        if (greenText != null) {
            greenText.setText("G " + g);
        }
        if (blueText != null) {
            blueText.setText("B " + b);
        }
        if (colorResult != null) {
            colorResult.setBackgroundColor(colorType);
        }
    }

    /**
     * Entry point used by the picker listener; it only forwards to updatePreview.
     */
    public  final void refreshPreview(int colorType) {
            updatePreview(colorType);
    }

    public final void setSelectedColor(int  color ) {
        selectedColor = color;
    }
    public final int  getSelectedColor() {
        return selectedColor;
    }



    /**
     * These setters let other code point the preview at different views; updatePreview writes to
     * whatever is currently set.
     */
    public final  void  setRedText(TextView redText) {
        this.redText = redText;
    }
    public final  void  setGreenText(TextView greenText) {
        this.greenText = greenText;
    }
    public final  void  setBlueText(TextView blueText) {
        this.blueText = blueText;
    }



    public final  void  setColorResult(View colorResult) {
        this.colorResult = colorResult;
    }


    public final CustomColorAdapter getAdapter() {
        return adapter;
    }

    public final int getSpeed() {
        return speed;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Returns a copy of the slots, so the caller cannot change the grid through it.
     */
    public final List<Resolution> getModeItems() {
              return copyAdapterItems();
    }

    /**
     * copy every item of the adapter into a new list.
     */
    private final List<Resolution> copyAdapterItems() {

        // Each Resolution is rebuilt from its width and height, so the result shares no objects
        // with the adapter; a missing adapter or list throws NullPointerException.
        ArrayList<Resolution> arrayList = new ArrayList<>();
        CustomColorAdapter colorAdapter = adapter;
        List<Resolution> list = colorAdapter != null ? colorAdapter.getColors() : null;
        if (list == null) {
            Intrinsics.throwNpe();
        }

        for (Resolution it : list) {
            arrayList.add(new Resolution(it.getWidth(), it.getHeight()))  ;
        }

        return arrayList;

    }

    /**
     * Caches findViewById results by id; a miss stores null and is looked up again on the next
     * call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupUi, because findCachedView searches it.
        this.setContentView(R.layout.activity_custom_mode);
        this.setupUi();
    }













}
