package com.cytera.gpstestplus;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import com.cytera.ui.Theme;

public class GPSTestPlus extends Activity
{	
	/**
	 * Static, so one edit session is shared by every instance of the activity.
	 */
	private static EditSession editSession = new EditSession();
	private static int startMode = 0;
	
	// Primary views
	private StatusView statusView;
	private DetailView detailView;
	private LocationEditorView locationEditor;
	private AppState appState;
	private String statusText;
	private LocationStore locationListener2 = new LocationStore();
	
	private class InfoPanel extends Settings {

		public LocationAdapter		listAdapter;			// Location list adapter
		public PopupMenu			bottomMenu;
		public PopupMenu 			editButton;
		public PopupMenu			deleteButton;
		public PopupMenu			cancelButton;
		public PopupMenu			itemA;
		public PopupMenu			itemE;
		private RectF				contentRect;
		private Rect				anchorBounds;
    	private Rect 				bottomRect;
		public ListView				 listView;
    	private Boolean				listReady;
    	
		public InfoPanel(Context context) {
			super(context);
			
			minHeight = 100f;
			minWidth = 100f;
			maxHeight = 100f;
			maxWidth = 100f;
			
			anchorBounds = new Rect();
	    	bottomRect = new Rect();
			listReady = false;
			
			// Setup the menu adapters
			
			buildMainMenu(context);
			buildSortMenu(context);
			buildSettingsMenu(context);
			buildRecordMenu(context);
			buildExportMenu(context);
			buildFormatMenu(context);
			
			// Setup the list adapter
			
			listAdapter = new LocationAdapter();
			
	    	listView = new ListView(context);
			listView.setVerticalFadingEdgeEnabled(false);
			listView.setHorizontalFadingEdgeEnabled(false);
			listView.setDrawSelectorOnTop(true);
			listView.setDivider(null);
			listView.setDividerHeight((int)(2f * density));
			listView.setClickable(true);
			
			StateListDrawable states = new StateListDrawable();
			// A transparent pressed state hides the row highlight.
			states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0x00000000));
			listView.setSelector(states);
			
			AbsListView.LayoutParams params1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
			AbsListView.LayoutParams params2 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
			
			RelativeLayout headerView = new RelativeLayout(context);
			RelativeLayout footerView = new RelativeLayout(context);
			headerView.setLayoutParams(params1);
			headerView.setPadding(0, 0, 0, 0);
			headerView.setTop(0);
			footerView.setLayoutParams(params2);
			footerView.setPadding(0, 0, 0, 0);
			footerView.setTop(0);
			// The header and footer have zero height and are not selectable, so they take no
			// visible space or taps.
			listView.addHeaderView(headerView, null, false);
			listView.addFooterView(footerView, null, false);
			listView.setAdapter(listAdapter);
			 
			// Request software rendering where setLayerType is available
	    	try {
	    	    Class[] paramTypes= new Class[2];
	    	    paramTypes[0]= Integer.TYPE;
	    	    paramTypes[1]= Paint.class;
	    	    // getMethod finds only public methods. Where setLayerType is absent, the exception
	    	    // is swallowed and the view keeps its default rendering.
	    	    Method setLayerType = getClass().getMethod("setLayerType", paramTypes);
	    	    setLayerType.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
	    	} catch (Exception ex) {
	    	}

		}
		
	}
 
	// Location list editor view class		

	private class LocationEditorView extends Settings {
		public int					recordNo;
		private View				editorView;
		private Rect				bounds;
		private Rect				contentRect;
		private RectF				titleRect;
		private RectF				buttonRect;
		private int					editMode;
		
		public LocationEditorView(Context context) {
			super(context);
			
			minHeight = 100f;
			minWidth = 100f;
			maxHeight = 100f;
			maxWidth = 100f;
			
			bounds = new Rect();
			contentRect = new Rect();
			
			// A view saves and restores its state only when it has an id.
			setId(R.id.locationEditorView);
			
			editMode = 0;
			recordNo = -1;

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			editorView = inflater.inflate(R.layout.loc_edit_ddssss, (ViewGroup) findViewById(R.id.editor_root));
			
			layoutEditor();
			 
			// Request software rendering where setLayerType is available
	    	try {
	    	    Class[] paramTypes= new Class[2];
	    	    paramTypes[0]= Integer.TYPE;
	    	    paramTypes[1]= Paint.class;
	    	    Method setLayerType = getClass().getMethod("setLayerType", paramTypes);
	    	    setLayerType.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
	    	} catch (Exception ex) {
	    	}
	    	
		}
		
		/**
		 * Walks the whole view tree recursively, styling plain captions and plain text fields.
		 */
		private void applyTextStyles(ViewGroup con) {
			for (int i = 0; i < con.getChildCount(); i++) {
				View v = con.getChildAt(i);
				if (v instanceof ViewGroup) {
					applyTextStyles((ViewGroup)v);
				} else {
					if (v != null) {
						// The exact class is compared rather than instanceof, so an EditText never
						// gets the caption style, and other TextView subclasses are left alone.
						if (v.getClass() == TextView.class) {
							TextView tv = (TextView)v;
							tv.setTextColor(Theme.captionTextColor);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_form_caption));
						}
						if (v.getClass() == EditText.class) {
							EditText tv = (EditText)v;
							tv.setTextColor(Theme.fieldTextColor);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_form_text));						}
					}
				}
			}
		}
		
		/**
		 * Margins are in dp scaled by density. For example, at density 2 the side margins are 4
		 * px.
		 */
		private void layoutEditor() {
			if (editorView != null) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.leftMargin = (int) (2 * density);
				params.rightMargin = (int) (2 * density);
				// The top margin leaves room for the toolbar-height title bar drawn in onDraw,
				// plus 4 dp.
				params.topMargin = (int) ((4 * density) + getResources().getDimension(R.dimen.toolbar_size));
				params.bottomMargin = (int) (4 * density);
				editorView.setLayoutParams(params);
				editorView.requestLayout();
				editorView.setTop(params.topMargin);
			}
		}

		
		private String buildCaption() {
			Time time = new Time ();
			SimpleDateFormat sdf;
			Date d;
			String dateString = "";
			
			time.set(System.currentTimeMillis());

			// Order 1 is yy-mm-dd, 2 is mm-dd-yy, 3 is dd-MMM-yy, and any other value is dd-mm-yy.
			switch(dateOrder) {
				default:
					// Time.month is zero-based, hence the +1. The year shows as two digits, so
					// 2024 gives "24".
					dateString = String.format(Locale.UK, "%02d-%02d-%02d", time.monthDay, time.month+1, time.year-2000);
					break;
				case 1:
					dateString = String.format(Locale.UK, "%02d-%02d-%02d", time.year-2000, time.month+1, time.monthDay);
					break;
				case 2:
					dateString = String.format(Locale.UK, "%02d-%02d-%02d", time.month+1, time.monthDay, time.year-2000);
					break;
				case 3:
					sdf = new SimpleDateFormat("MMM", Locale.UK);
					d = new Date();
					d.setTime(System.currentTimeMillis());
					dateString = String.format(Locale.UK, "%02d-%s-%02d", time.monthDay, sdf.format(d), time.year-2000);
					break;
			}			
			
			String timeString = "";
			int hours = time.hour;
			
			// Midnight shows as 12am and noon as 12pm. For example, hour 14 with minute 5 gives
			// "02:05pm".
			if (useAmPm == 1) {
				if (hours >= 12) {
					if (hours > 12) {
						hours -= 12;
					}
					timeString = String.format(Locale.UK, "%02d:%02d", hours, time.minute) + "pm";
				} else {
					if (hours == 0) {
						hours = 12;
					}
					timeString = String.format(Locale.UK, "%02d:%02d", hours, time.minute) + "am";
				}
			} else {
				timeString = String.format(Locale.UK, "%02d:%02d", time.hour, time.minute);
			}
			
			// Example result: "My Location @ 02:05pm 03-03-24" with the default date order.
			return "My Location @ " + timeString + " " + dateString;
		}

		public void resetEditor() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
			editorView.setBackgroundColor(Theme.backgroundColor);
			restyleFields();
		}
		
		/**
		 * When blank is true, latitude, longitude and elevation are cleared, but name and notes
		 * are still set from the arguments.
		 */
		public void fillFields(double lat, double lon, double alt, String name, String notes, boolean blank) {
			EditText et;
				
			et = (EditText) editorView.findViewById(R.id.edit_name);
			if (et != null) {
				et.setText(name);
			}

			// Fill lat lon external views
			
			et = (EditText) editorView.findViewById(R.id.edit_latitude);
			if (et != null) {
				if (blank) {
					et.setText("");
				} else {

					// Locale.UK keeps the decimal point a dot, so saveRecord can read the text
					// back with Double.parseDouble, which ignores locale.
					String sLat = String.format(Locale.UK, "%.6f", lat);
					et.setText(sLat);
				}
			}
				
			et = (EditText) editorView.findViewById(R.id.edit_longitude);
			if (et != null) {
				if (blank) {
					et.setText("");
				} else {
					String sLon = String.format(Locale.UK, "%.6f", lon);
					et.setText(sLon);
				}
			}
			
			TextView tv = (TextView) editorView.findViewById(R.id.caption_elevation);
			if (tv != null) {
				if (elevationUnits == 1) {
					tv.setText(getResources().getString(R.string.caption_elevation_meters));
				} else {
					tv.setText(getResources().getString(R.string.caption_elevation_feet));						
				}
			}
			
			et = (EditText) editorView.findViewById(R.id.edit_elevation);
			if (et != null) {
				if (blank) {
					et.setText("");
				} else {
					// Unit 1 shows metres; any other unit shows feet. For example, 100 m shows as
					// "328.1".
					if (elevationUnits == 1) {
						// Width 2 is only a minimum, so 5.0 shows as "5.0" without padding.
						String s = String.format(Locale.UK, "%02.1f", alt);
						et.setText(s);
					} else {
						String s = String.format(Locale.UK, "%02.1f", alt*3.2808399d);
						et.setText(s);						
					}
				}
			}
			
			et = (EditText) editorView.findViewById(R.id.edit_notes);
			if (et != null) {
				et.setText(notes);
			}
		}
		
		public void setEditMode(int mode) {
			editMode = mode;
		}

		/**
		 * Returns 0 on success, 4 when a field is missing from the layout, 5 for an empty name and
		 * 6 for a latitude, longitude or elevation that is out of range or not a number. The store
		 * is changed only when every check passes.
		 */
		public int saveRecord() {
			double d1;
			String s1;
			
			EditText et = (EditText) editorView.findViewById(R.id.edit_name);
			if (et != null) {
				s1 = et.getText().toString().trim();
				
				if (s1.length() == 0) {
					return 5;	// Invalid name
				} else {
					String triedName = s1;

					et = (EditText) editorView.findViewById(R.id.edit_latitude);
					if (et != null) {
						try {
							d1 = Double.parseDouble(et.getText().toString());
						} catch (Exception e) {
							return 6; // Invalid lat lon
						}
						
						// Bounds are inclusive, so exactly 90 or -90 is accepted.
						if (d1 > 90 || d1 < -90) {
							return 6; // Invalid lat lon
						}
							
						double triedLat = d1;
						et = (EditText) editorView.findViewById(R.id.edit_longitude);
						if (et != null) {
							try {
								d1 = Double.parseDouble(et.getText().toString());
							} catch (Exception e) {
								return 6; // Invalid lat lon
							}
							
							if (d1 > 180 || d1 < -180) {
								return 6; // Invalid lat lon
							}
								
							double triedLon = d1;
							
							et = (EditText) editorView.findViewById(R.id.edit_elevation);
							if (et != null) {
								try {
									d1 = Double.parseDouble(et.getText().toString());
									
									// Units 0 and 2 are both read as feet and turned into metres,
									// so the store always holds metres. For example, 328.1 ft /
									// 3.2808399 gives about 100.0 m.
									switch(elevationUnits) {
									case 0:
										d1 = d1/3.2808399f;
										break;
									case 2:
										d1 = d1/3.2808399f;
										break;
									default:
										break;
									}
								} catch (Exception e) {
									return 6; // Invalid elevation
								}
								
							} else {
								return 4;	// Layout error
							}
							
							double triedElevation = d1;
									
							et = (EditText) editorView.findViewById(R.id.edit_notes);
							if (et != null) {
								String triedNotes = et.getText().toString().trim();
								
								// Mode 2 overwrites record recordNo; any other mode adds a new
								// record.
								if (editMode == 2) {
									locationListener2.updateRecord(
											recordNo, triedLat, triedLon, triedElevation, triedName,
											triedNotes);
									// When the edited record is the selected one, it is selected
									// again so the selection takes the new values.
									if (selectedRecord == recordNo) {
										selectSatellite(selectedRecord);
									}
								} else {
									locationListener2.addRecord(triedLat, triedLon, triedElevation,
											SRC_DEFAULT, triedName, triedNotes);
								}
							} else {
								return 4; // Layout error
							}
								
						} else {
							return 4;	// Layout error
						}
								
					} else {
						return 4;	// Layout error
					}
				}	
			} else {
				return 4;	// Layout error
			}
			
			return 0;
		}
		
		/**
		 * Codes outside 1 to 6, including 0, show nothing.
		 */
		public void showErrorToast(int n) {
			switch(n) {
				case 1: Toast.makeText((Context) GPSTestPlus.this, getResources().getString(R.string.msg_recno_error), Toast.LENGTH_SHORT).show(); break;
				case 2: Toast.makeText((Context) GPSTestPlus.this, getResources().getString(R.string.msg_open_table_error), Toast.LENGTH_SHORT).show(); break;
				case 3: Toast.makeText((Context) GPSTestPlus.this, getResources().getString(R.string.msg_get_record_error), Toast.LENGTH_SHORT).show(); break;
				case 4: Toast.makeText((Context) GPSTestPlus.this, getResources().getString(R.string.msg_layout_error), Toast.LENGTH_SHORT).show(); break;
				case 5: Toast.makeText((Context) GPSTestPlus.this, getResources().getString(R.string.msg_format_name_error), Toast.LENGTH_SHORT).show(); break;
				case 6: Toast.makeText((Context) GPSTestPlus.this, getResources().getString(R.string.msg_format_location_error), Toast.LENGTH_SHORT).show(); break;
			}
		}

		public void fillNewRecord() {
			fillFields(currentLatitude, currentLongitude, currentElevation, buildCaption(), "", false);
		}
		
		public void loadRecord() {
			// A nonzero result from loadRecord means failure, and the fields are then left as they
			// were.
			if (locationListener2.loadRecord(recordNo) != 0) {
				Toast.makeText((Context) GPSTestPlus.this, getResources().getString(R.string.msg_load_target_error), Toast.LENGTH_SHORT).show();
			} else {
				fillFields(locationListener2.latitude, locationListener2.longitude, locationListener2.elevation,
						locationListener2.name, locationListener2.notes, false);
			}
		}

		public void clearFields() {
			fillFields(0d, 0d, 0d, "", "", true);
		}
		
		public void restyleFields() {
			ScrollView v = (ScrollView) editorView.findViewById(R.id.editor_root);
			if (v != null) {
				applyTextStyles(v);
			}
		}
		
		@Override protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		@Override protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
		}

		@Override protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			bounds.left = 0;
			bounds.right = getWidth();
			bounds.top = 0;
			bounds.bottom = bounds.top + getHeight();
			
			contentRect.left = bounds.left;
			contentRect.right = bounds.right;
			// The content area starts below the toolbar height, the same offset the editor's top
			// margin uses.
			contentRect.top = (int) (bounds.top + getResources().getDimension(R.dimen.toolbar_size));
			contentRect.bottom = bounds.bottom;
			
			paint.setColor(Theme.backgroundColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(bounds, paint);
			
			refreshLayout();
			
			titleRect = computeTitleRect(bounds, true);
            titleRect.top += (1f * density);
            titleRect.left += (1f * density);
            titleRect.right -= (1f * density);
            
            buttonRect = computeRect(bounds, bottomBounds);
            buttonRect.bottom -= (1f * density);
            buttonRect.left += (1f * density);
            buttonRect.right -= (1f * density);
            
			// Mode 0 shows the save title, mode 2 the edit title, and any other mode the add
			// title.
			switch (editMode) {
				case 0:
					drawTitle(canvas, titleRect, getResources().getString(R.string.title_save_location), Theme.titleTextColor, Theme.titleTextColor, Theme.titleShadowColor, true);
					break;
				case 2:
					drawTitle(canvas, titleRect, getResources().getString(R.string.title_edit_location), Theme.titleTextColor, Theme.titleTextColor, Theme.titleShadowColor, true);
					break;
				default:
					drawTitle(canvas, titleRect, getResources().getString(R.string.title_add_location), Theme.titleTextColor, Theme.titleTextColor, Theme.titleShadowColor, true);
					break;
			}
	        
	        if (pressedButton == 1) {
	            drawButton(1, 0, true, canvas, titleRect, 3, Theme.buttonColor, Theme.buttonTextColor, true);
	        } else {
	            drawButton(1, 0, true, canvas, titleRect, 3, Theme.buttonColor, Theme.buttonTextColor, false);
	        }
	        if (pressedButton == 2) {
	            drawButton(2, 0, false, canvas, titleRect, 5, Theme.buttonColor, Theme.buttonTextColor, true);
	        } else {
	            drawButton(2, 0, false, canvas, titleRect, 5, Theme.buttonColor, Theme.buttonTextColor, false);
	        }
	        
			return;
			
		}
		
		@Override public void onRestoreInstanceState(Parcelable state) {
			Bundle bundle;
			
			// Any state that is not a Bundle is passed to super unchanged.
			if (state instanceof Bundle) {
				bundle = (Bundle) state;
				editMode = bundle.getInt("edit_mode");
				recordNo = bundle.getInt("record_no");
				state = bundle.getParcelable("instanceState");
			}
			
			super.onRestoreInstanceState(state);
		    return;
		}
		
		/**
		 * The parent state is wrapped under "instanceState" next to the mode and record number.
		 * onRestoreInstanceState must unwrap it with the same keys before calling super.
		 */
		@Override public Parcelable onSaveInstanceState() {
			
		    Bundle bundle = new Bundle();
		    bundle.putParcelable("instanceState", super.onSaveInstanceState());
			bundle.putInt("edit_mode", editMode);
			bundle.putInt("record_no", recordNo);
		    return bundle;
		}
		
		@Override public boolean onTouchEvent(MotionEvent ev) {
			Message newMessage;
			float ex = ev.getX();
			float ey = ev.getY();
			int result;
			
			switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressedButton = hitTest(ex, ey);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				pressedButton = hitTest(ex, ey);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				result = hitTest(ex, ey);
				// A button acts only when the finger is lifted over the same button it was pressed
				// on. Lifting anywhere else clears the press with no action.
				if (result == pressedButton) {
					switch(result) {
					// Button 1 discards the edit and button 2 saves it. Both hide the keyboard and
					// post message 1 with a 150 ms delay.
					case 1:
						GPSTestPlus.editSession.discard();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
		                newMessage = new Message();
		                newMessage.what = 1;
		                messageHandler.sendMessageDelayed(newMessage, 150L);
		                break;
					case 2:
						int saveProblem = saveRecord();
						// On a failed save the editor stays open with the fields as typed.
						if (saveProblem != 0) {
							showErrorToast(saveProblem);
						} else {
							GPSTestPlus.editSession.save();
							imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
			                newMessage = new Message();
			                newMessage.what = 1;
			                messageHandler.sendMessageDelayed(newMessage, 150L);
						}
						break;
					}
				}
				pressedButton = 0;
				invalidate();
				break;
			}
			
			// Every event is consumed, so this view keeps receiving MOVE and UP after DOWN.
			return true;
		}
	}
	

}
