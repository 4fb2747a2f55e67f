/*
 * Runs the settings screen: it copies each value from Options into the widgets and writes every
 * change straight back to Options. Shadow, toon and sph changes also go to Native right away.
 * onCreate finds the views, sets the seek bar ranges, attaches the checkbox, radio and button
 * listeners, and disables the shader-related controls when OpenGL ES 2.0 is not detected. onStart
 * loads the seek bars from Options while their listeners are detached, then attaches new
 * listeners, so loading positions never writes converted values back. Integer seek bar progress is
 * turned into option floats by helper pairs, and a background image picked through
 * ACTION_GET_CONTENT is applied in onActivityResult.
 */
package com.bradetia.mikumikuar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bradetia.mikumikuar.Native;
import com.bradetia.mikumikuar.Options;
import com.bradetia.mikumikuar.R;
import com.bradetia.mikumikuar.activity.components.TipOnce;
import com.bradetia.mikumikuar.utils.Log;
import com.bradetia.mikumikuar.utils.StorageUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import yuku.ambilwarna.AmbilWarnaDialog;

public class OptionActivity extends Activity {
	
	/**
	 * Request code passed to startActivityForResult by the background image button;
	 * onActivityResult only handles results that carry this code.
	 */
	private static final int RESULT_CHOOSE_BACK_IMAGE = 1;
	
	private static final String TAG = "OptionActivity"; 
	
	private MainActivity parentActivity;
	
	private CheckBox chkShadow;
	private CheckBox chkToon;
	private CheckBox chkSph;
	private CheckBox chkShowDescriptionText;

	private SeekBar seekBarGravity;
	private SeekBar seekBarLightLongitude;
	private SeekBar seekBarLightLatitude;
	private TextView txtGravity;
	private TextView txtLightLongitude;
	private TextView txtLightLatitude;
	private SeekBar seekBarShadowOpaqueness;
	private TextView txtShadowOpaqueness;
	private Button btnDiffuseLightColor;
	private Button btnBackColor;
	private SeekBar seekBarVRShift;
	private TextView txtVRShift;
	private SeekBar seekBarLightFactor;
	private TextView txtLightFactor;
	
	private RadioGroup rdbPhysicsFps;
	private RadioButton rbPhysicsFps15;
	private RadioButton rbPhysicsFps30;
	private RadioButton rbPhysicsFps60;
	private RadioButton rbPhysicsFps120;
	private RadioButton rbPhysicsClose;
	
	private RadioGroup rdbDisplayMode;
	private RadioButton rbFillScreen;
	private RadioButton rbInScreen;
	private RadioButton rbFillScale;
	
	private Button btnChangeStorage;
	private CheckBox chkAutoGenerateModelPreview;

	private CheckBox chkMultiSample;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Toast.makeText(this,"更多破解软件游戏尽在示例社区 \n    http://bbs.community.example ",Toast.LENGTH_LONG).show();
		super.onCreate(savedInstanceState);

		// Read before the GL detection below and before onActivityResult, which both use it.
		parentActivity = MainActivity.getLastCreated();

		// 全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.activity_option);

		chkShadow = (CheckBox) findViewById(R.id.chkShadow);
		chkShadow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Stored in Options and sent to Native in the same step, so the renderer reflects
				// the box at once.
				Options.setDrawShadowEnabled(isChecked);
				Native.setShadowEnable(isChecked);
			}
		});

		chkShowDescriptionText = (CheckBox) findViewById(R.id.chkShowDescriptionTexts);
		chkShowDescriptionText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Options.setShowDescriptionTexts(isChecked);
				// Looks up the last created MainActivity at change time; the null check skips the
				// visibility update when none is recorded.
				MainActivity m = MainActivity.getLastCreated();
				if(m != null)
					m.setDescriptionTextViewsVisivility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		
		chkToon = (CheckBox) findViewById(R.id.chkToon);
		chkToon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Options.setToonEnabled(isChecked);
				Native.setToonEnable(isChecked);
			}
		});

		chkSph = (CheckBox) findViewById(R.id.chkSph);
		chkSph.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Options.setSphEnabled(isChecked);
				Native.setSphEnable(isChecked);
			}
		});

		seekBarGravity = (SeekBar) findViewById(R.id.seekBarGravity);
		seekBarLightLongitude = (SeekBar) findViewById(R.id.seekBarLightLongitude);
		seekBarLightLatitude = (SeekBar) findViewById(R.id.seekBarLightLatitude);
		// Progress 20 gives 2.0, 35 gives 5.0, 45 gives 10.0 and the maximum 65 gives 30.0, using
		// the step widths listed here.
		seekBarGravity.setMax(45 + 20); // 0~20: 0.1/格; 20~35: 0.2/格;
											// 35~45: 0.5/格; 45~65: 1.0/格
		seekBarLightLongitude.setMax(360 * 10);
		// Tenth-degree steps: progress 0..1800 maps to -90..90 degrees, with 900 as zero.
		seekBarLightLatitude.setMax(180 * 10);
		txtGravity = (TextView) findViewById(R.id.txtGravity);
		txtLightLongitude = (TextView) findViewById(R.id.txtLightLongitude);
		txtLightLatitude = (TextView) findViewById(R.id.txtLightLatitude);

		seekBarShadowOpaqueness = (SeekBar) findViewById(R.id.seekBarShadowOpaqueness);
		txtShadowOpaqueness = (TextView) findViewById(R.id.txtShadowOpaqneness);
		// Thousandths: progress 0..1000 is opaqueness 0.0..1.0.
		seekBarShadowOpaqueness.setMax(1000);
		
		seekBarLightFactor = (SeekBar) findViewById(R.id.seekBarLightFactor);
		txtLightFactor = (TextView) findViewById(R.id.txtLightFactor);
		// Twentieths: progress 0..100 is a light factor of 0.0..5.0 in 0.05 steps.
		seekBarLightFactor.setMax(100);
		
		seekBarVRShift = (SeekBar) findViewById(R.id.seekBarVRShift);
		txtVRShift = (TextView) findViewById(R.id.txtVRShift);
		seekBarVRShift.setMax(100); // 0 ~ 10, 0.1/step
		
		// When this is false, the controls below that depend on shaders are disabled, but their
		// stored values are left unchanged.
		final boolean enableGL2 = MainRenderer.detectOpenGLES20(parentActivity);
		
		// 没原生OpenGL2时不能启用卡通渲染和SPH
		chkToon.setEnabled(enableGL2);
		chkSph.setEnabled(enableGL2);
		// 同时禁用与shader有关的控件
		seekBarLightLatitude.setEnabled(enableGL2);
		seekBarLightLongitude.setEnabled(enableGL2);
		seekBarShadowOpaqueness.setEnabled(enableGL2);
		

		btnDiffuseLightColor = (Button) findViewById(R.id.btnDiffuseLightColor);
		btnDiffuseLightColor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens on the current option color. onCancel does nothing, so Options
				// changes only on OK.
				AmbilWarnaDialog d = new AmbilWarnaDialog(OptionActivity.this,
						floatColorToIntColor(Options.getLightDiffuseColor()),
						new AmbilWarnaDialog.OnAmbilWarnaListener() {

							@Override
							public void onCancel(AmbilWarnaDialog dialog) {
							}

							@Override
							public void onOk(AmbilWarnaDialog dialog, int color) {
								// The button is repainted from the stored value after the
								// conversion, not from the raw picked int.
								Options.setLightDiffuseColor(intColorToFloatColor(color));
								btnDiffuseLightColor
										.setBackgroundColor(floatColorToIntColor(Options
												.getLightDiffuseColor()));
							}
						});
				d.show();
			}
		});

		btnBackColor = (Button) findViewById(R.id.btnBackColor);
		btnBackColor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AmbilWarnaDialog d = new AmbilWarnaDialog(
						OptionActivity.this,
						floatColorToIntColor(Options.getBackColor()),
						new AmbilWarnaDialog.OnAmbilWarnaListener() {

							@Override
							public void onCancel(AmbilWarnaDialog dialog) {
							}

							@Override
							public void onOk(AmbilWarnaDialog dialog, int color) {
								// Same flow as the diffuse color: store the float RGB, then
								// repaint the button from Options.
								Options.setBackColor(intColorToFloatColor(color));
								btnBackColor
										.setBackgroundColor(floatColorToIntColor(Options
												.getBackColor()));
							}
						});
				d.show();
			}
		});

		Button btnChooseBackImage = (Button) findViewById(R.id.btnChooseBackImage);
		btnChooseBackImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The picked image arrives in onActivityResult under RESULT_CHOOSE_BACK_IMAGE.
				OptionActivity.this.startActivityForResult(
						intent, RESULT_CHOOSE_BACK_IMAGE);
			}
		});
		
		btnChangeStorage = (Button)findViewById(R.id.btnChangeStorage);
		btnChangeStorage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				List<StorageUtils.StorageInfo> list =  StorageUtils.getStorageList();
				final List<String> paths = new ArrayList<String>();
				// Only writable storages are offered; read-only ones are dropped here.
				for(StorageUtils.StorageInfo info : list)
				{
					if(!info.readonly)
					{
						paths.add(info.path);
					}
				}
				
				String errorMsg = null;
				// With no writable storage, or only one, there is nothing to switch to, so a
				// message is shown instead of a list.
				if(paths.size() == 0)
				{
					errorMsg = "程序没有发现可用的存储器，请确认您没有正在把手机插在电脑上当U盘用。如果仍有问题，可能应用暂时无法支持在您的设备上选择存储器。";
				}
				else if(paths.size() == 1)
				{
					errorMsg = "程序在您的设备上只发现了一个当前可用的存储器，无法替换。如果您的手机确实支持外置tf卡，请确认它当前是否可用。";
				}
				
				if(errorMsg != null)
				{
					new AlertDialog.Builder(OptionActivity.this)
						.setTitle("提示")
						.setMessage(errorMsg)
						.setPositiveButton("确定", null)
						.show();
				}
				else
				{
					// Slot 0 is the reset entry, so paths shift up by one. For example, paths [A,
					// B] give items [reset, A, B].
					String[] items = new String[paths.size() + 1];
					items[0] = "恢复默认";
					for(int i = 0;i < paths.size();++i)
					{
						items[i + 1] = paths.get(i); 
					}
					
					new AlertDialog.Builder(OptionActivity.this)
						.setTitle("选择存储器")
						.setItems(items, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int item) {
								// Index 0 is the reset entry. Any other index maps back to paths
								// by subtracting one, so tapping item 2 saves paths.get(1).
								if(item == 0)
								{
									Options.saveCustomStoratePath("");
								}
								else
								{
									Options.saveCustomStoratePath(paths.get(item - 1));
								}
								
								// The storage tip is requested after any choice, including the
								// reset.
								TipOnce.getInstance().showOnceTip(OptionActivity.this, TipOnce.Tip.CHANGE_STORAGE, true);
							}
						})
						.show();
				}
			}
		});

		CheckBox chkUseBackImage = (CheckBox) findViewById(R.id.chkUseBackImage);
		// The initial state is set before the listener is attached, so loading the saved value
		// does not write it back.
		chkUseBackImage.setChecked(Options.getEnableBackImage());
		chkUseBackImage
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Options.setEnableBackImage(isChecked);
					}
				});

		CheckBox chkAutoRotateBackImage = (CheckBox) findViewById(R.id.chkAutoRotateBackImage);
		chkAutoRotateBackImage.setChecked(Options.getAutoRotateBackImage());
		chkAutoRotateBackImage
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Options.setAutoRotateBackImage(isChecked);
					}
				});

		rdbPhysicsFps = (RadioGroup) findViewById(R.id.rdbPhysicsFps);

		rbPhysicsFps15 = (RadioButton) findViewById(R.id.rbPhysics15);
		rbPhysicsFps30 = (RadioButton) findViewById(R.id.rbPhysics30);
		rbPhysicsFps60 = (RadioButton) findViewById(R.id.rbPhysics60);
		rbPhysicsFps120 = (RadioButton) findViewById(R.id.rbPhysics120);
		rbPhysicsClose = (RadioButton) findViewById(R.id.rbPhysicsClose);
		
		// When physics is on, an fps other than 15, 30, 60 or 120 leaves no button checked.
		if(Options.isPhysicsEnabled())
		{
			switch(Options.getPhysicsFps())
			{
			case 15:
				rbPhysicsFps15.setChecked(true);
				break;
			case 30:
				rbPhysicsFps30.setChecked(true);
				break;
			case 60:
				rbPhysicsFps60.setChecked(true);
				break;
			case 120:
				rbPhysicsFps120.setChecked(true);
				break;
			}
		}
		else
		{
			rbPhysicsClose.setChecked(true);
		}
		
		// Attached after the initial check above, so restoring the selection does not call the
		// setters.
		rdbPhysicsFps.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId)
				{
				case R.id.rbPhysicsClose:
					Options.setPhysicsEnabled(false);
					break;
				case R.id.rbPhysics15:
					Options.setPhysicsFps(15);
					break;
				case R.id.rbPhysics30:
					Options.setPhysicsFps(30);
					break;
				case R.id.rbPhysics60:
					Options.setPhysicsFps(60);
					break;
				case R.id.rbPhysics120:
					Options.setPhysicsFps(120);
					break;
				}
				
				// Picking any rate turns physics back on if it was off. Picking close only
				// disables physics and keeps the last fps.
				if(!Options.isPhysicsEnabled() && checkedId != R.id.rbPhysicsClose)
				{
					Options.setPhysicsEnabled(true);
				}
			}
		});

		rdbDisplayMode = (RadioGroup) findViewById(R.id.rdbDisplayMode);

		rbFillScreen = (RadioButton) findViewById(R.id.rbFillScreen);
		rbInScreen = (RadioButton) findViewById(R.id.rbInScreen);
		rbFillScale = (RadioButton) findViewById(R.id.rbScaleFill);
		// Modes 1, 2 and 3 match the three buttons; any other value leaves none checked.
		switch(Options.getDisplayMode())
		{
		case Native.DISP_MODE_FILL_SCREEN:
			rbFillScreen.setChecked(true);
			break;
		case Native.DISP_MODE_RESCALE:
			rbFillScale.setChecked(true);
			break;
		case Native.DISP_MODE_IN_SCREEN:
			rbInScreen.setChecked(true);
			break;
		}
		// Attached after the initial check for the same reason as the physics group.
		rdbDisplayMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId)
				{
				case R.id.rbFillScreen:
					Options.setDisplayMode(Native.DISP_MODE_FILL_SCREEN);
					break;
				case R.id.rbInScreen:
					Options.setDisplayMode(Native.DISP_MODE_IN_SCREEN);
					break;
				case R.id.rbScaleFill:
					Options.setDisplayMode(Native.DISP_MODE_RESCALE);
					break;
				}				
			}
		});
		
		chkAutoGenerateModelPreview = (CheckBox)findViewById(R.id.chkAutoGenerateModelPreview);
		chkAutoGenerateModelPreview.setChecked(Options.isAutoGenerateModelPreview());
		chkAutoGenerateModelPreview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				Options.setAutoGenerateModelPreview(isChecked);
			}
		});
		
		chkMultiSample = (CheckBox)findViewById(R.id.chkMultiSample);
		chkMultiSample.setChecked(Options.isMultiSampleEnabled());
		chkMultiSample.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Options.setMultiSampleEnabled(isChecked);
				if(isChecked) {
					// Checked only when enabling. The lowercased GL renderer string is tested for
					// the GPU name in the literal, and a match triggers the tip.
					String rendererString = Options.getGlRendererString().toLowerCase();
					if(rendererString.contains("adreno")) {
						TipOnce.getInstance().showOnceTip(OptionActivity.this, TipOnce.Tip.ADRENO_MULTI_SAMPLE, true);
					}
				}
			}
		});
		
		// Requests the scrolling tip each time the screen is created.
		TipOnce.getInstance().showOnceTip(this, TipOnce.Tip.OPTION_SCROLL, true);
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();

		// 为了细分步进，控制拖动条移动范围。拖动条（滑块）移动位置和步进变量之间要换算。
		updateOptionsOnUI();
		
		// Listeners are detached before the refresh calls because setProgress would fire
		// onProgressChanged and store a rounded value. For example, gravity 2.3 maps to progress
		// 21, which converts back to 2.2.
		seekBarGravity.setOnSeekBarChangeListener(null);
		seekBarLightLongitude.setOnSeekBarChangeListener(null);
		seekBarLightLatitude.setOnSeekBarChangeListener(null);
		seekBarShadowOpaqueness.setOnSeekBarChangeListener(null);
		seekBarLightFactor.setOnSeekBarChangeListener(null);
		seekBarVRShift.setOnSeekBarChangeListener(null);
		
		refreshGravitySeekBar();
		refreshLightSeekBar();
		refreshShadowSeekBar();
		refreshVRShiftSeekBar();
		
		seekBarGravity
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Example: progress 40 is in the 35..45 band, giving 5.0 + 5 × 0.5 = 7.5,
						// which is stored as -73.5.
						float g = progressToGraviry(progress);
						Options.setGravity(-9.8f * g);
						txtGravity.setText(gravityToString(g));
					}
				});
		
		seekBarVRShift.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// Example: progress 37 gives a shift of 3.7.
				final float v = progressToVRShift(progress);
				Options.setVrShiftValue(v);
				txtVRShift.setText(vrShiftToString(v));
			}
		});
		
		seekBarLightLongitude
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Subtracting 1800 gives signed tenths of a degree. For example, progress
						// 2700 becomes 900, shown as 右090.0度 and stored as 90.0.
						txtLightLongitude.setText(lightDirProgressToString(
								progress - 3600 / 2, "右", "左"));
						Options.setLightLongitude((float) progress / 10.0f
								- 180.0f);
					}
				});

		seekBarLightLatitude
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Subtracting 900 gives signed tenths. For example, progress 450 becomes
						// -450, shown as 仰045.0度 and stored as -45.0.
						txtLightLatitude.setText(lightDirProgressToString(
								progress - 1800 / 2, "俯", "仰"));
						Options.setLightLatitude((float) progress / 10.0f
								- 90.0f);
					}
				});

		seekBarShadowOpaqueness
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						txtShadowOpaqueness
								.setText(shadowOpaquenessProgressToString(progress));
						// Example: progress 250 stores 0.25 and shows 0.250.
						Options.setShadowOpaqueness((float)progress / 1000.0f);
					}
				});

		refreshButtonColor();
		
		seekBarLightFactor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				txtLightFactor.setText(lightFactorProgressToString(progress));
				// Example: progress 23 stores 1.15.
				Options.setLightFactor(progress / 20.0f);
			}
		});
	}
	
	/**
	 * Rounds to tenths and splits the integer part from the tenths digit. For example, 7.46
	 * becomes 75, shown as "7.5".
	 */
	private String gravityToString(final float g)
	{
		final int n = Math.round(g * 10.0f);
		final int high = n / 10;
		final int low = n - high * 10;
		return high + "." + low;
	}
	
	/**
	 * Uses the same one-decimal formatting as gravity.
	 */
	private String vrShiftToString(final float vs)
	{
		return gravityToString(vs);
	}

	/**
	 * Inverse of progressToGraviry. Integer division drops any remainder inside a band: 12.0 gives
	 * 45 + 20 / 10 = 47, which maps back exactly, but 2.3 gives 20 + 3 / 2 = 21, which maps back
	 * to 2.2.
	 */
	private int gravityToProgress(final float g) {
		int i = Math.round(g * 10.0f);

		if (i > 100) // >10: 每1.0一格
		{
			i = i - 100;
			return 45 + i / 10;
		} else if (i > 50) // >5: 每0.5一格
		{
			i = i - 50;
			return 35 + i / 5;
		} else if (i > 20) // >2: 每0.2一格
		{
			i = i - 20;
			return 20 + i / 2;
		} else // 每0.1一格
		{
			return i;
		}
	}

	/**
	 * Band limits are exclusive, so progress 20 takes the last branch and gives 2.0, which meets
	 * the 0.2-per-step band starting at 21 (2.2).
	 */
	private float progressToGraviry(int progress) {
		if (progress > 45)
		{
			progress -= 45;
			return 10.0f + (float) (progress) * 1.0f;
		} else if (progress > 35) {
			progress -= 35;
			return 5.0f + (float) (progress) * 0.5f;
		} else if (progress > 20) {
			progress -= 20;
			return 2.0f + (float) progress * 0.2f;
		} else
		{
			return (float) progress * 0.1f;
		}
	}

	/**
	 * Tenths, matching the maximum of 100 for a shift of 0..10.
	 */
	private float progressToVRShift(int progress) {
		return (float)progress / 10.0f;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only the image picker request is handled here.
		if(requestCode == RESULT_CHOOSE_BACK_IMAGE)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				Uri uri = data.getData();
				Log.i(TAG, uri.toString());
				try {
					System.gc();
					// If this throws FileNotFoundException, the URI is not saved and the camera
					// view is left as it was, because the two calls after it are skipped.
					Native.setNativeBackImage(this, uri);
					Options.setBackImageUri(uri.toString());
					// A chosen image switches the parent screen away from showing the camera.
					parentActivity.disableCameraShow();
				} catch (FileNotFoundException e) {
					Toast.makeText(this, "无法打开图片", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void refreshShadowSeekBar() {
		// Scaled by 1000 and truncated; for example, 0.25 becomes progress 250 and text 0.250.
		seekBarShadowOpaqueness.setProgress((int) (Options.getShadowOpaqneness() * 1000.0f));
		txtShadowOpaqueness.setText(shadowOpaquenessProgressToString((int)(Options.getShadowOpaqneness() * 1000.0f)));
	}
	
	/**
	 * val is signed tenths of a degree. Zero or positive takes positiveStr. The absolute value is
	 * padded to four digits: three for whole degrees and one for tenths. For example, -455 gives
	 * 仰045.5度 and 1800 gives 180.0度.
	 */
	private static String lightDirProgressToString(int val, String positiveStr, String negativeStr)
	{
		StringBuilder strB = new StringBuilder();
		final String headStr = val >= 0 ? positiveStr : negativeStr;
		final String noZeroStr = String.valueOf(Math.abs(val));
		int i;
		for(i = 0;i < 4 - noZeroStr.length();i++)
		{
			strB.append('0');
		}
		
		strB.append(noZeroStr);
		final String withZeroStr =  strB.toString();
		
		return headStr + withZeroStr.substring(0, 3) + "." + withZeroStr.substring(3) + "度"; 
	}
	
	private static String lightFactorProgressToString(int val)
	{
		// Two decimals from twentieths. For example, 23 gives 23/20 = 1, then (23/2)%10 = 1, then
		// odd gives 5, so "1.15"; 40 gives "2.00".
		return val / 20 + "." + (val / 2) % 10 + ((val % 2 == 0) ? "0" : "5");
	}
	
	/**
	 * Pads to four digits and puts the point after the first. For example, 25 gives 0.025 and 1000
	 * gives 1.000.
	 */
	private String shadowOpaquenessProgressToString(int p)
	{
		StringBuilder strB = new StringBuilder();
		final String noZeroStr = String.valueOf(p);
		int i;
		for(i = 0;i < 4 - noZeroStr.length();i++)
		{
			strB.append('0');
		}
		
		strB.append(noZeroStr);
		final String withZeroStr =  strB.toString();
		
		return withZeroStr.substring(0, 1) + "." + withZeroStr.substring(1);		
	}

	private void refreshGravitySeekBar() {
		// Gravity is stored as -9.8 times the multiplier, so dividing recovers the multiplier. The
		// text uses this exact value, so it can differ from the bar's band-rounded position.
		final float gravity = Options.getGravity() / -9.8f;
		int progress = gravityToProgress(gravity);
		seekBarGravity.setProgress(progress);
		txtGravity.setText(gravityToString(gravity));
	}
	
	private void refreshLightSeekBar() {
		final float longtitude = Options.getLightLongitude();
		final float latitude = Options.getLightLatitude();
		
		// Shifted by 180 and 90 degrees, then scaled to tenths and truncated, matching the
		// listener conversions in onStart.
		seekBarLightLongitude.setProgress((int) (10.0f * (longtitude + 180.0f)));
		seekBarLightLatitude.setProgress((int) (10.0f * (latitude + 90.0f)));
		
		seekBarLightFactor.setProgress((int)(Options.getLightFactor() * 20.0f));
		
		// Degrees × 10 here equals the listener's progress minus the midpoint, so restored and
		// dragged text use the same format.
		txtLightLongitude.setText(lightDirProgressToString((int) (longtitude * 10.0f), "右", "左"));
		txtLightLatitude.setText(lightDirProgressToString((int) (latitude * 10.0f), "俯", "仰"));
		// Reads the factor back from the bar so the text shows the twentieth-step value the bar
		// holds.
		txtLightFactor.setText(lightFactorProgressToString(seekBarLightFactor.getProgress()));
	}
	
	private void refreshVRShiftSeekBar() {
		float vs = Options.getVrShiftValue();
		// Rounded to tenths; progressToVRShift divides by ten again.
		int p = Math.round(vs * 10.0f);
		seekBarVRShift.setProgress(p);
		
		txtVRShift.setText(vrShiftToString(vs));
	}

	/**
	 * Only the four checkboxes whose listeners were attached in onCreate are refreshed here.
	 */
	private void updateOptionsOnUI() {
		
		chkShadow.setChecked(Options.isDrawShadowEnabled());
		chkToon.setChecked(Options.isToonEnabled());
		chkSph.setChecked(Options.isSphEnabled());
		chkShowDescriptionText.setChecked(Options.isShowDescriptionTexts());
	}
	
	private void refreshButtonColor()
	{
		btnDiffuseLightColor.setBackgroundColor(floatColorToIntColor(Options
				.getLightDiffuseColor()));
		btnBackColor.setBackgroundColor(floatColorToIntColor(Options
				.getBackColor()));
	}
	
	/**
	 * Expects at least three components in 0..1. Each is scaled to 0..255 and rounded, so 0.5
	 * becomes 128.
	 */
	private static int floatColorToIntColor(float[] color)
	{
		return Color.rgb(Math.round(color[0] * 255.0f),
				Math.round(color[1] * 255.0f), Math.round(color[2] * 255.0f));
	}
	
	/**
	 * Extracts the red, green and blue bytes and ignores alpha. For example, 0xFF8000 gives 1.0,
	 * about 0.502, and 0.0.
	 */
	private static float[] intColorToFloatColor(int color)
	{
		final float[] ret = new float[3];
		ret[0] = (float) ((color >> 16) & 0xff) / 255.0f;
		ret[1] = (float) ((color >> 8) & 0xff) / 255.0f;
		ret[2] = (float) ((color) & 0xff) / 255.0f;
		
		return ret;
	}
}
