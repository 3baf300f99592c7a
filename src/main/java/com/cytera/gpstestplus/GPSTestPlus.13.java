package com.cytera.gpstestplus;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import com.cytera.dbf.DbfFile;
import com.cytera.display.Theme;
import java.util.Locale;
import java.util.Vector;

public class GPSTestPlus extends Activity {

	// System objects
	private static LocationStore dateOrder = new LocationStore();
	private LocationManager locationManager;
	private ConfigStore locationListener2 = new ConfigStore();

	// View objects
	private static int currentPage = 0;
	private SummaryView chartView;
	private DetailPanel infoView2;
	private ElementList compassView;
	private ChartView bottomBar;

	private ArrowView dialogView;

	private ScreenEditorView2 fieldView;

	private String currentFileName;


	// Screen editor view for arranging the data fields
	private class ScreenEditorView2 extends Settings {

		protected Vector<Layout> primaryItems = new Vector<Layout>();
		protected Vector<Layout> secondaryItems = new Vector<Layout>();

		public  String fileName;
		public  boolean allowLayoutChange;

		private RectF titleBounds;
		private Rect viewRect = new Rect();
		private Rect contentRect = new Rect();
		private RectF contentBounds = new RectF();

		public ScreenEditorView2(Context context) {
			super(context);

			// Set element sizes
			elementSizeTop = 100f;
			elementSizeBottom = 100f;
			elementSizeLeft = 100f;
			elementSizeRight = 100f;

			this.setId(R.id.screenEditorView);

			// Use a software layer where supported
			try {
			    // setLayerType is looked up by reflection so this still runs where the method does
			    // not exist. Any failure is swallowed and the view keeps its default layer.
			    java.lang.reflect.Method method = this.getClass().getMethod ("setLayerType", new Class[] {int.class, Paint.class});
			    method.invoke (this, new Object[] {android.view.View.LAYER_TYPE_SOFTWARE, null});
			} catch (Exception e) {}
		}



		// Draw header buttons
		private void drawButtons(Canvas c) {
			// These calls repeat the button draws from onDraw with the last flag true, for the
			// button currently pressed.
			if (touchTarget == 1) drawButton(1, 0, true,  c, titleBounds, 3,  Theme.buttonColor, Theme.buttonTextColor, true);
			if (touchTarget == 2) drawButton(2, 1, false, c, titleBounds, 18, Theme.buttonColor, Theme.buttonTextColor, true);
			if (touchTarget == 3) drawButton(3, 0, false, c, titleBounds, 5,  Theme.buttonColor, Theme.buttonTextColor, true);
		}


		// Save data layout to database file
		private void saveLayout(String suffix) {

			Layout l;

			// Set up database structure
			String dbStructure = "";
			// Each field is given as name, type, width and decimals. The position of a field here
			// is the index used by the set...Field calls below and the get...Field calls in the
			// load methods, so all three must keep the same order.
			dbStructure+="TYPE,N,4,0,";
			dbStructure+="TOUCHNDX,N,5,0,";
			dbStructure+="TOUCHTYP,N,8,0,";
			dbStructure+="EDITFLAG,N,8,0,";
			dbStructure+="STYLE,N,8,0,";
			dbStructure+="ALIGN,N,1,0,";
			// Width 9 with 5 decimals matches the "%.5f" strings written below. For example 0.25
			// is stored as "0.25000".
			dbStructure+="ROW,N,9,5,";
			dbStructure+="COL,N,9,5,";
			dbStructure+="ROWSPAN,N,9,5,";
			dbStructure+="COLSPAN,N,9,5";

			DbfFile fOut = new DbfFile();

			// Put together the data file
			fOut.create(currentFileName+suffix+"_p.dbf",dbStructure,1);
			fOut.beginAppend();
			for (int i=0;i<primaryItems.size();i++) {
				l = primaryItems.elementAt(i);
				fOut.setIntField(0,l.type);
				fOut.setIntField(1,l.touchIndex);
				fOut.setIntField(2,l.touchType);
				fOut.setIntField(3,l.editFlag);
				fOut.setIntField(4,l.style);
				fOut.setIntField(5,l.align);
				// Locale.UK forces a '.' decimal separator whatever the device locale, so the file
				// is written the same way on every device.
				fOut.setStringField(6,String.format(Locale.UK, "%.5f", l.row));
				fOut.setStringField(7,String.format(Locale.UK, "%.5f", l.col));
				fOut.setStringField(8,String.format(Locale.UK, "%.5f", l.rowSpan));
				fOut.setStringField(9,String.format(Locale.UK, "%.5f", l.colSpan));
				fOut.appendRecord(true,true);
			}
			fOut.close();

			fOut.create(currentFileName+suffix+"_l.dbf",dbStructure,1);
			fOut.beginAppend();
			for (int i=0;i<secondaryItems.size();i++) {
				l = secondaryItems.elementAt(i);
				fOut.setIntField(0,l.type);
				fOut.setIntField(1,l.touchIndex);
				fOut.setIntField(2,l.touchType);
				fOut.setIntField(3,l.editFlag);
				fOut.setIntField(4,l.style);
				fOut.setIntField(5,l.align);
				fOut.setStringField(6,String.format(Locale.UK, "%.5f", l.row));
				fOut.setStringField(7,String.format(Locale.UK, "%.5f", l.col));
				fOut.setStringField(8,String.format(Locale.UK, "%.5f", l.rowSpan));
				fOut.setStringField(9,String.format(Locale.UK, "%.5f", l.colSpan));
				fOut.appendRecord(true,true);
			}
			fOut.close();
		}


		// Load portrait layout
		private boolean loadPortraitLayout(String filename, String suffix) {

			DbfFile fIn = new DbfFile();
			if (fIn.open(filename+suffix+"_p.dbf","r")== 0) {
				// The list is cleared only after the file opens, so a missing file leaves the
				// current items in place.
				primaryItems.clear();
				// Records are numbered from 1 to recordCount inclusive. A failed read returns
				// false at once, and the items read so far stay in the list.
				for (long i=1; i<=fIn.recordCount(); i++) {
					if (fIn.readRecord(i) == 0) {

						int c1 = fIn.getIntField(0);
						int c2 = fIn.getIntField(1);
						int c3 = fIn.getIntField(2);
						int c4 = fIn.getIntField(3);
						int c5 = fIn.getIntField(4);
						int c6 = fIn.getIntField(5);
						float c7 = fIn.getFloatField(6);
						float c8 = fIn.getFloatField(7);
						float c9 = fIn.getFloatField(8);
						float c10 = fIn.getFloatField(9);
						// Builder arguments are type, touch index, row, col, rowSpan and colSpan,
						// which are saved fields 0, 1 and 6 to 9.
						primaryItems.addElement(
								new Layout.Builder(c1, c2, c7, c8, c9, c10)
										.touchType(c3)
										.editFlag(c4)
										.style(c5)
										.align(c6)
										.build());
					} else return false;
				}
				fIn.close();
				return true;
			} else return false;
		}


		// Draw data fields
		private void drawItems(Canvas screen) {

			if (portrait) {
				for (Layout l : primaryItems) {
					// A touch index of -1 marks an item that cannot be touched, so it is never
					// highlighted.
					if ((l.touchIndex == touchTarget)&&(l.touchIndex != -1)) {
						drawItemBackground(screen, contentRect, l, getItemFillColor(l), Theme.highlightColor, true);
						if (l.type == -1) {
							// Centre of the bounds recorded at the last offscreen redraw. For
							// example, left 10 and right 50 give x = 30.
							float x = l.bounds.left + (l.bounds.right - l.bounds.left) / 2;
							float y = l.bounds.top + (l.bounds.bottom - l.bounds.top) / 2;
							paint.setColor(Theme.accentColor);
							paint.setStyle(Paint.Style.FILL);
							screen.drawCircle(x,y,iconSize*0.6f,paint);
							drawIcon(screen, paint, 11, x, y, Theme.backgroundColor);
						} else {
							drawItemContent(screen, l, true);
						}
					}

				}
			} else {
				for (Layout l : secondaryItems) {
					if ((l.touchIndex == touchTarget)&&(l.touchIndex != -1)) {
						drawItemBackground(screen, contentRect, l, getItemFillColor(l), Theme.highlightColor, true);
						if (l.type == -1) {
							float x = l.bounds.left + (l.bounds.right - l.bounds.left) / 2;
							float y = l.bounds.top + (l.bounds.bottom - l.bounds.top) / 2;
							paint.setColor(Theme.accentColor);
							paint.setStyle(Paint.Style.FILL);
							screen.drawCircle(x,y,iconSize*0.6f,paint);
							drawIcon(screen, paint, 11, x, y, Theme.backgroundColor);
						} else {
							drawItemContent(screen, l, true);
						}
					}
				}
			}
		}


		// Load landscape layout
		private boolean loadLandscapeLayout(String filename, String suffix) {

			DbfFile fIn = new DbfFile();
			if (fIn.open(filename+suffix+"_l.dbf","r")== 0) {
				// Records are appended to secondaryItems as it stands; the list is not cleared
				// here.
				for (long i=1; i<=fIn.recordCount(); i++) {
					if (fIn.readRecord(i) == 0) {

						int c1 = fIn.getIntField(0);
						int c2 = fIn.getIntField(1);
						int c3 = fIn.getIntField(2);
						int c4 = fIn.getIntField(3);
						int c5 = fIn.getIntField(4);
						int c6 = fIn.getIntField(5);
						float c7 = fIn.getFloatField(6);
						float c8 = fIn.getFloatField(7);
						float c9 = fIn.getFloatField(8);
						float c10 = fIn.getFloatField(9);

						secondaryItems.addElement(
								new Layout.Builder(c1, c2, c7, c8, c9, c10)
										.touchType(c3)
										.editFlag(c4)
										.style(c5)
										.align(c6)
										.build());
					} else return false;
				}
				fIn.close();
				return true;
			} else return false;
		}


		// Return the layout item for a touch index
		protected Layout findItemAt(int hit) {
			Layout l;
			if (portrait) {
				for (int i = 0; i < primaryItems.size(); i++) {
					l = primaryItems.elementAt(i);
					// The first item whose touch matches wins.
					if (l.matchesTouch(hit)) return l;
				}
			} else {
				for (int i = 0; i < secondaryItems.size(); i++) {
					l = secondaryItems.elementAt(i);
					if (l.matchesTouch(hit)) return l;
				}
			}
			return null;
		}


		// Destroy all item bitmaps
		public void recycleBitmaps() {
			for (Layout l : primaryItems) {
				if (l.bitmap != null) {
					// The field is set to null after recycling so later null checks skip it.
					l.bitmap.recycle();
					l.bitmap = null;
				}
			}
			for (Layout l : secondaryItems) {
				if (l.bitmap != null) {
					l.bitmap.recycle();;
					l.bitmap = null;
				}
			}
		}


		// Copy the given layouts
		public void setLayouts(Vector<Layout> p, Vector<Layout> l) {
			primaryItems.clear();
			secondaryItems.clear();
			for (int i=0;i<p.size();i++) {
				// Each element is passed through new Layout(...) rather than being shared with the
				// caller's vector.
				primaryItems.addElement(new Layout(p.elementAt(i)));
			}
			for (int i=0;i<l.size();i++) {
				secondaryItems.addElement(new Layout(l.elementAt(i)));
			}
		}


		// Load temporary layout
		public void loadTempLayout() {
			// The return values are ignored. If a file does not open, that list keeps its current
			// items.
			loadPortraitLayout(currentFileName,"temp_layout");
			loadLandscapeLayout(currentFileName,"temp_layout");
		}


		// Save temporary layout
		public void saveTempLayout() {
			saveLayout("temp_layout");
		}


		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}


		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
		}


		@Override
		@SuppressLint("DrawAllocation")
		protected void onDraw(Canvas screen){
			super.onDraw(screen);

			// If bitmaps out of date, redraw them
			viewRect.left = 0;
			viewRect.right = this.getWidth();
			viewRect.top = 0;
			viewRect.bottom = viewRect.top+this.getHeight();

			contentRect.left = viewRect.left;
			contentRect.right = viewRect.right;
			// Item content starts below the toolbar height.
			contentRect.top = (int) (viewRect.top + getResources().getDimension(R.dimen.toolbar_size));
			contentRect.bottom = viewRect.bottom;

			// A redraw is forced when there is no bitmap yet or when the view size has changed.
			if (offscreenBitmap != null) {
				if ((offscreenBitmap.getWidth()!=this.getWidth())||(offscreenBitmap.getHeight()!=this.getHeight())) {
					redrawNeeded = true;
				}
			} else {
				redrawNeeded = true;
			}

			if (redrawNeeded) {
				contentBounds.left = contentRect.left;
				contentBounds.right = contentRect.right;
				contentBounds.top = contentRect.top;
				contentBounds.bottom = contentRect.bottom;

				redrawNeeded = false;
				if (offscreenBitmap == null) {
					offscreenBitmap = Bitmap.createBitmap(viewRect.right-viewRect.left, viewRect.bottom-viewRect.top, Bitmap.Config.ARGB_8888);
				} else {
					// The bitmap is recreated only on a size change. Otherwise the existing one is
					// reused.
					if ((offscreenBitmap.getWidth()!=this.getWidth())||(offscreenBitmap.getHeight()!=this.getHeight())) {
						offscreenBitmap = Bitmap.createBitmap(viewRect.right-viewRect.left, viewRect.bottom-viewRect.top, Bitmap.Config.ARGB_8888);
					}
				}
				Canvas offscreen = new Canvas(offscreenBitmap);

				paint.setColor(Theme.backgroundColor);
				paint.setStyle(Paint.Style.FILL);
				offscreen.drawRect(viewRect, paint);

				computeSizes();

				// Draw title bar
				titleBounds = getTitleBounds(viewRect, true);
				titleBounds.top = titleBounds.top + margin;
				titleBounds.left = titleBounds.left + margin;
				titleBounds.right = titleBounds.right - margin;
				drawTitle(offscreen, titleBounds, getResources().getString(R.string.title_screen_editor), Theme.titleColor, Theme.titleColor,Theme.titleTextColor,true);

				// Draw nav buttons
				drawButton(1, 0, true, offscreen, titleBounds, 3, Theme.buttonColor, Theme.buttonTextColor, false);
				if (allowLayoutChange)
					drawButton(2, 1, false, offscreen, titleBounds, 18, Theme.buttonColor, Theme.buttonTextColor, false);

				drawButton(3, 0, false, offscreen, titleBounds, 5, Theme.buttonColor, Theme.buttonTextColor, false);

				// Inset the data item area by the margin
				contentRect.inset((int) margin, (int) margin);

				// Draw static elements on the offscreen bitmap
				if (portrait) {
					for (Layout l : primaryItems) {
						// Items with editFlag 1 are drawn in full onto the cached bitmap. Other
						// items get only their background here, and their content is drawn on
						// every frame below. Type -1 cells record their bounds for the icon
						// drawing.
						if (l.editFlag==1) {
							drawStaticItem(offscreen, contentRect, l);
						} else {
							if (l.type == -1) {
								l.bounds = drawCell(l.touchIndex, offscreen, contentRect, l.row, l.col, l.rowSpan, l.colSpan, "", "", Theme.accentColor, Theme.backgroundColor);
							} else {
								drawItemBackground(offscreen, contentRect, l, getItemFillColor(l), getItemBorderColor(l), false);
							}
						}
					}
				} else {
					for (Layout l : secondaryItems) {
						if (l.editFlag==1) {
							drawStaticItem(offscreen, contentRect, l);
						} else {
							if (l.type == -1) {
								l.bounds = drawCell(l.touchIndex, offscreen, contentRect, l.row, l.col, l.rowSpan, l.colSpan, "", "", Theme.accentColor, Theme.backgroundColor);
							} else {
								drawItemBackground(offscreen, contentRect, l, getItemFillColor(l), getItemBorderColor(l), false);
							}
						}
					}
				}

				if (offscreenBitmap != null) {
					paint.setColor(Color.BLACK);
					screen.drawBitmap(offscreenBitmap,0,0,paint);
				}

			} else {
				// Inset the data item area by the margin
				contentRect.inset((int) margin, (int) margin);
				// On this path the cached bitmap is shown only while showOffscreen is set.
				if ((offscreenBitmap!=null)&&(showOffscreen==true)) {
					paint.setColor(Color.BLACK);
					screen.drawBitmap(offscreenBitmap,0,0,paint);
				}
			}

			// Draw dynamic icons
			if (portrait) {
				for (Layout l : primaryItems) {
					// Content that changes is drawn straight to the screen on every frame, on top
					// of the cached backgrounds.
					if (l.editFlag!=1) {
						if (l.type == -1) {
							float x = l.bounds.left + (l.bounds.right - l.bounds.left) / 2;
							float y = l.bounds.top + (l.bounds.bottom - l.bounds.top) / 2;
							paint.setColor(Theme.accentColor);
							paint.setStyle(Paint.Style.FILL);
							screen.drawCircle(x, y, iconSize * 0.6f, paint);
							drawIcon(screen, paint, 11, x, y, Theme.backgroundColor);
						} else {
							drawItemContent(screen, l, false);
						}
					}
				}
			} else {
				for (Layout l : secondaryItems) {
					if (l.editFlag!=1) {
						if (l.type == -1) {
							float x = l.bounds.left + (l.bounds.right - l.bounds.left) / 2;
							float y = l.bounds.top + (l.bounds.bottom - l.bounds.top) / 2;
							paint.setColor(Theme.accentColor);
							paint.setStyle(Paint.Style.FILL);
							screen.drawCircle(x, y, iconSize * 0.6f, paint);
							drawIcon(screen, paint, 11, x, y, Theme.backgroundColor);
						} else {
							drawItemContent(screen, l, false);
						}
					}
				}
			}

			// Highlighted items and pressed buttons are drawn last so they sit over everything
			// else.
			drawItems(screen);

			// Draw header buttons
			drawButtons(screen);
		}


		// Save and restore state
		@Override
		public void onRestoreInstanceState(Parcelable state) {
			Parcelable retState;
			// Any state that is not a Bundle is passed straight to the superclass.
			if (state instanceof Bundle) {
				Bundle bundle = (Bundle) state;
				this.fileName = bundle.getString("file_name");
				this.allowLayoutChange = bundle.getBoolean("allow_layout_change");
				retState = bundle.getParcelable("instanceState");
			} else {
				retState = state;
			}
			super.onRestoreInstanceState(retState);
		}


		@Override
		public Parcelable onSaveInstanceState() {

			Bundle bundle = new Bundle();
			// The superclass state is wrapped under "instanceState", and onRestoreInstanceState
			// unwraps it with the same key.
			bundle.putParcelable("instanceState", super.onSaveInstanceState());
			bundle.putString("file_name", this.fileName);
			bundle.putBoolean("allow_layout_change", this.allowLayoutChange);
			return bundle;
		}


		@Override
		public boolean onTouchEvent(MotionEvent event) {

			// Set current touch position
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				touchX = x;
				touchY = y;
				dragging = false;
				// See what has been hit
				touchTarget = getTouchTarget(x,y);
				invalidate();
				break;

			case MotionEvent.ACTION_UP:
				// See what has been hit
				int hit = getTouchTarget(x,y);
				// An action runs only when the finger lifts on the same target it last pressed or
				// moved over. Target 1 goes back, 2 edits the layout, 3 saves, and any other value
				// is an item touch index.
				if (hit == touchTarget) {

					switch (hit) {

					case 1:
						GPSTestPlus.this.popScreen();
						Settings.redrawNeeded = true;
						break;

					case 2:
						if (portrait)
							infoView2.editLayout(primaryItems,this.getWidth(),this.getHeight(),portrait);
						else
							infoView2.editLayout(secondaryItems,this.getWidth(),this.getHeight(),portrait);
						break;

					case 3:
						// The editor files are written first with fileName as the suffix, then the
						// activity's layouts are saved, and only then is the screen popped.
						saveLayout(fileName);
						GPSTestPlus.this.saveLayouts();
						GPSTestPlus.this.popScreen();
						Settings.redrawNeeded = true;
						GPSTestPlus.this.invalidateCurrentView();
						break;

					default:
						Layout l = findItemAt(hit);
						if (l != null) {
							infoView2.editItem(l,this.getWidth(),this.getHeight(),l.editFlag,portrait);
						}
						break;
					}
				}

				// The target is always cleared on release so no highlight is left behind.
				touchTarget = 0;
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				touchX = x;
				touchY = y;
				// The target follows the finger, and the highlight tracks it on the next draw.
				touchTarget = getTouchTarget(x,y);
				invalidate();
				break;
			}

			// Returning true keeps the rest of the gesture coming to this view.
			super.onTouchEvent(event);
			return true;
		}
	}


}
