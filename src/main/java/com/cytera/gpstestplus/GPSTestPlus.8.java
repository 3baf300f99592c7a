package com.cytera.gpstestplus;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import com.cytera.ui.Theme;
import java.util.Locale;

public class GPSTestPlus extends Activity {
    private static int appUsageCount;
    private static int currentPage=0;

    private static final float[] gravityValues=new float[3];
    private static final float[] geomagneticValues=new float[3];
    /**
     * These nine floats hold a 3 × 3 matrix. The two arrays above hold one value per axis.
     */
    private static final float[] rotationMatrix=new float[9];

    private static double smoothedSin=0.0;
    private static double smoothedCos=0.0;

    private Sensor accelerometer;
    private LocationManager locationManager;
    private Sensor magnetometer;
    private Location lastLocation;

    private BackgroundView backgroundView;
    private MainFieldView chartPanel;
    private ElementList compassView;
    private SideFieldView rightPanel;
    private MainOverlay compassView2;
    private CompassMapView chartView;
    private LocationEditorView infoView2;
    private ScreenEditorView2 fieldView;
    private ArrowView arrowView;

    private String currentFileName;

    private ConfigStore locationListener2 =new ConfigStore();

    private class InfoPanel extends Settings{
        public PopupMenu menu;
        public PopupMenu detailMenu;
        public PopupMenu optionsMenu;

        private class ActionButton extends Settings{


            public ActionButton(Context context){
                super(context);
                float radius=cornerRadius;
                // Eight values give an x and y radius for each of the four corners, so all corners
                // are rounded equally.
                float[] curveRadii={radius,radius,radius,radius,radius,radius,radius,radius};

                // Colour states for the buttons.
                ShapeDrawable shape1=new ShapeDrawable(new RoundRectShape(curveRadii,null,null));
                ShapeDrawable shape2=new ShapeDrawable(new RoundRectShape(curveRadii,null,null));
                ShapeDrawable shape3=new ShapeDrawable(new RoundRectShape(curveRadii,null,null));
                shape1.getPaint().setColor(Theme.colorPressed);
                shape2.getPaint().setColor(Theme.colorNormal);
                shape3.getPaint().setColor(Theme.colorSelected);
                StateListDrawable res=new StateListDrawable();
                // StateListDrawable uses the first state set that matches, so pressed is listed
                // before selected and wins when both apply.
                res.addState(new int[] {android.R.attr.state_pressed},shape1);
                res.addState(new int[] {android.R.attr.state_selected},shape3);
                res.addState(new int[] { },shape2); // Normal state must be last.
                this.setBackgroundDrawable(res);
            }

            private RectF buttonFrame=new RectF();
            private RectF iconRect=new RectF();
            private RectF topPanel=new RectF();
            private RectF bottomPanel=new RectF();

            public String line1 ="";
            public String line2;
            public String bearingText;

            public Boolean highlighted=false;

            public Boolean availability=false;

            private int getExactHeight(){  return fixedHeight;  }

            /**
             * The content width is 1, so the result is 1 unless the parent fixes the width exactly
             * or allows less than 1.
             */
            private int measureWidth(int measureSpec){
                return measureDimension(measureSpec,1);
            }

            /**
             * EXACTLY takes the parent's size and AT_MOST caps contentSize at it. Any other mode
             * returns contentSize unchanged.
             */
            private int measureDimension(int measureSpec,int contentSize){
                int specSize = MeasureSpec.getSize(measureSpec);
                switch(MeasureSpec.getMode(measureSpec)){
                    case MeasureSpec.EXACTLY: contentSize=specSize; break;
                    case MeasureSpec.AT_MOST: contentSize=Math.min(contentSize,specSize);break;
                }
                return contentSize;
            }

            public void setBearing(double bearing){
                // Locale.UK keeps the decimal point fixed whatever the device locale, and "%.0f"
                // rounds, so 47.6 is shown as 48°.
                bearingText=String.format(Locale.UK,"%.0f\u00b0",bearing)+" "+compassPoint(bearing);
            }

            /**
             * The units come from distanceUnits. Case 1 is metric, case 2 is yards and nautical
             * miles, case 3 is metres and nautical miles, and anything else is yards and statute
             * miles.
             */
            public void setDistance(double meters){
                double yards;
                switch (distanceUnits){
                    case 1:
                        // 999.0 is tested on the raw value, so 999.6 m is shown as "1.0" km rather
                        // than "1000" m.
                        if (meters>999.0){
                            line2=String.format(Locale.UK,"%.1f",meters/1000.0)+" "+getResources().getString(R.string.caption_units_kilometers_short);
                        } else {
                            line2=String.format(Locale.UK,"%.0f",meters)+" "+getResources().getString(R.string.caption_units_meters_short);
                        }
                        break;
                    case 2:
                        yards=meters/0.9144;
                        // 2025.37183 yards make one nautical mile (1852 / 0.9144), and the switch
                        // at 1012 yards is about half a nautical mile. For example, 3704 m is
                        // 4050.7 yd, shown as "2.0".
                        if (yards>1012.0){
                            line2=String.format(Locale.UK,"%.1f",yards/2025.37183)+" "+getResources().getString(R.string.caption_units_nautical_miles_short);
                        } else {
                            line2=String.format(Locale.UK,"%.0f",yards)+" "+getResources().getString(R.string.caption_units_yards_short);
                        }
                        break;
                    case 3:
                        yards=meters/0.9144;
                        // The threshold is still in yards (1012 yd is about 925 m), but the short
                        // form prints metres.
                        if (yards>1012.0){
                            line2=String.format(Locale.UK,"%.1f",yards/2025.37183)+" "+getResources().getString(R.string.caption_units_nautical_miles_short);
                        } else {
                            line2=String.format(Locale.UK,"%.0f",meters)+" "+getResources().getString(R.string.caption_units_meters_short);
                        }
                        break;
                    default:
                        yards=meters/0.9144;
                        if (yards>999.0){
                            // There are 1760 yards to a statute mile, so 1609.344 m gives 1760 yd,
                            // shown as "1.0".
                            line2=String.format(Locale.UK,"%.1f",yards/1760.0)+" "+getResources().getString(R.string.caption_units_miles_short);
                        } else {
                            line2=String.format(Locale.UK,"%.0f",yards)+" "+getResources().getString(R.string.caption_units_yards_short);
                        }
                        break;
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
                // The height ignores heightMeasureSpec and is always fixedHeight.
                setMeasuredDimension(measureWidth(widthMeasureSpec),getExactHeight());
            }

            @Override
            protected void onAttachedToWindow(){
                super.onAttachedToWindow();
            }
            @Override
            protected void onDetachedFromWindow(){
                super.onDetachedFromWindow();
            }

            @Override
            protected void onDraw(Canvas canvas){
                super.onDraw(canvas);
                float midIconX, midIconY, squareSize;
                // Bounds are recomputed on every draw, so a size change needs no extra handling.
                buttonFrame.top = 0;
                buttonFrame.left = 0;
                buttonFrame.right = getWidth();
                buttonFrame.bottom = getHeight();
                paint.setAntiAlias(true);
                // The highlight is filled on the full frame before the border is drawn, so the
                // border stays on top of it.
                if (highlighted) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Theme.colorHighlight);
                    canvas.drawRoundRect(buttonFrame, cornerRadius, cornerRadius, paint);
                }
                // Insetting by half the stroke keeps the border wholly inside the view, because
                // the stroke is centred on the rectangle edge.
                buttonFrame.inset(strokeWidth / 2F, strokeWidth / 2F);
                paint.setColor(Theme.colorBorder);
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(buttonFrame, cornerRadius, cornerRadius, paint);
                // A width of 0 restores hairline strokes for the debug rectangles and later text.
                paint.setStrokeWidth(0);
                buttonFrame.inset(inset, inset);
                // The layout is scaled from the inner frame's height. A square of 0.9 × height on
                // the left holds the icon, and the remainder is split into a top half for line1
                // and a bottom half for line2 and the bearing.
                squareSize = (buttonFrame.bottom - buttonFrame.top);
                topPanel.top = buttonFrame.top;
                topPanel.bottom = buttonFrame.bottom;
                topPanel.left = buttonFrame.left;
                topPanel.right = topPanel.left + 0.9F * squareSize;
                iconRect.top = buttonFrame.top;
                // The two halves each give up half an inset, leaving a gap of one inset between
                // them. With a height of 100 and an inset of 4, each half is 48 high.
                iconRect.bottom = iconRect.top + 0.5F * squareSize - 0.5F * inset;
                iconRect.left = topPanel.right + inset;
                iconRect.right = buttonFrame.right - inset;
                bottomPanel.bottom = buttonFrame.bottom;
                bottomPanel.top = bottomPanel.bottom - 0.5F * squareSize + 0.5F * inset;
                bottomPanel.left = topPanel.right + inset;
                bottomPanel.right = buttonFrame.right - inset;
                // Debug buttonFrame bounds.
                if (debugBounds) {
                    paint.setColor(Color.GREEN);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(topPanel, paint);
                    canvas.drawRect(iconRect, paint);
                    canvas.drawRect(bottomPanel, paint);
                }
                midIconX = topPanel.left + (topPanel.right - topPanel.left) / 2F;
                midIconY = topPanel.top + (topPanel.bottom - topPanel.top) / 2F;
                if (highlighted) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Theme.colorCircle);
                    canvas.drawCircle(midIconX, midIconY, iconSize/2, paint);
                    drawIcon(canvas, paint, 5, midIconX, midIconY, Theme.colorSelectedIcon);
                } else {
                    drawIcon(canvas, paint, 12, midIconX, midIconY, Theme.colorPrimary);
                }
                drawText(line1,canvas,iconRect,textSize,Theme.colorLabel,Paint.Align.LEFT,true,true);
                // availability changes only the colour of the distance and bearing text, not
                // whether it is drawn.
                if (availability) {
                    drawText(line2, canvas, bottomPanel, textSize*0.85F, Theme.colorPrimary, Paint.Align.LEFT, true, true);
                    drawText(bearingText, canvas, bottomPanel, textSize*0.85F, Theme.colorPrimary, Paint.Align.RIGHT, true, true);
                } else {
                    drawText(line2, canvas, bottomPanel, textSize*0.85F, Theme.colorInactive, Paint.Align.LEFT, true, true);
                    drawText(bearingText, canvas, bottomPanel, textSize*0.85F, Theme.colorInactive, Paint.Align.RIGHT, true, true);
                }
            }
        }
    }

    private class BackgroundView extends CustomView {
        private Rect bounds=new Rect();

        public BackgroundView(Context context){
            super(context);
        }

        @Override
        protected void onAttachedToWindow(){
            super.onAttachedToWindow();
        }
        @Override
        protected void onDetachedFromWindow(){
            super.onDetachedFromWindow();
        }
        @Override
        protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            bounds.left=0;
            bounds.right=getWidth();
            bounds.top=0;
            bounds.bottom=bounds.top+getHeight();

            paint.setColor(Theme.colorBackground);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(bounds,paint);
        }
    }

    private class MainOverlay extends CustomView{

        public PopupMenu menu;

        public MainOverlay(Context context){
            super(context);
            createMenu(context);
        }

        private void createMenu(Context context){
            // Initialise popup menu.
            menu=new PopupMenu(context);
            menu.items.clear();
            menu.items.add(new MenuEntry(0,R.string.menu_item_screen_editor));
            menu.items.add(new MenuEntry(0,R.string.menu_item_share));
            menu.items.add(new MenuEntry(0,R.string.menu_item_settings));
            menu.items.add(new MenuEntry(0,R.string.menu_item_help));
            menu.setVisibility(View.GONE);

            menu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int id, boolean longPress) {
                    switch (id){
                        case 1:
                            menu.hide();
                            fieldView.allowLayoutChange=false;
                            fieldView.fileName="compass_layout";
                            // The layouts are handed to the editor before the screen is shown.
                            fieldView.setLayouts(portraitElements,landscapeElements);
                            // The current page is recorded before showScreen(13) runs.
                            GPSTestPlus.this.pushScreen(GPSTestPlus.currentPage);
                            GPSTestPlus.this.showScreen(13);
                            Settings.showCompass=true;
                            GPSTestPlus.this.invalidateCurrentView();
                            break;
                        case 2:
                            // Share.
                            menu.hide();
                            if (Settings.locationValid){
                                String template = getResources().getString(R.string.msg_share_template_001);
                                // Locale.UK gives the coordinates a "." separator whatever the
                                // device locale. Without a valid location, only a toast is shown.
                                String msg=String.format(Locale.UK,template,Double.valueOf(Settings.latitude),Double.valueOf(Settings.longitude));
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "GPSTest Location");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                                sendIntent.setType("text/plain");
                                GPSTestPlus.this.startActivity(Intent.createChooser(sendIntent, "Share..."));
                            } else {
                                Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_share_error), Toast.LENGTH_SHORT).show();
                            }

                            break;
                        case 3:
                            // Compass Settings.
                            menu.hide();
                            compassView.open(getWidth(),getHeight(),portrait);
                            break;
                        case 4:
                            // Help
                            menu.hide();
                            GPSTestPlus.this.pushScreen(GPSTestPlus.currentPage);
                            GPSTestPlus.this.showScreen(11);
                            Intent intent=new Intent("com.cytera.gpstestplus.APP_EVENT");
                            intent.putExtra("event",3);
                            // The help screen receives the section to show through this broadcast,
                            // with event 3.
                            intent.putExtra("position",R.id.help_title_005);
                            MyApp.getInstance().sendBroadcast(intent);
                            break;
                    }
                }
            });

        }

        private void buildCompassGlyph(){
            // The list is cleared first, so rebuilding never duplicates entries.
            portraitElements.clear();
            // In the last four numbers, the first element spans 84 by 100 and five 16-by-20
            // entries stack beside it, giving 84 + 16 = 100 across and 5 × 20 = 100 down.
            portraitElements.addElement(new Element.Builder(40,20,0,0,84,100).setKind(5).build());
            portraitElements.addElement(new Element.Builder(4,6,84,0,16,20).build());
            portraitElements.addElement(new Element.Builder(5,7,84,20,16,20).build());
            portraitElements.addElement(new Element.Builder(6,8,84,40,16,20).build());
            portraitElements.addElement(new Element.Builder(8,9,84,60,16,20).build());
            portraitElements.addElement(new Element.Builder(9,10,84,80,16,20).build());
        }

        private void buildSpeedGlyph(){
            landscapeElements.clear();
            // This mirrors the portrait set, with the five 20-by-16 entries along the bottom
            // instead of the side.
            landscapeElements.addElement(new Element.Builder(40,20,0,0,100,84).setKind(5).build());
            landscapeElements.addElement(new Element.Builder(4,6,0,84,20,16).build());
            landscapeElements.addElement(new Element.Builder(5,7,20,84,20,16).build());
            landscapeElements.addElement(new Element.Builder(6,8,40,84,20,16).build());
            landscapeElements.addElement(new Element.Builder(8,9,60,84,20,16).build());
            landscapeElements.addElement(new Element.Builder(9,10,80,84,20,16).build());
        }

        private void layoutMenu(){
            // The offset is twice the outer border size.
            float leftOffset=2*getResources().getDimension(R.dimen.field_outer_border_size);
            // In portrait the menu is pushed right of the toolbar, and in landscape below it. The
            // other sides get -1.
            if (portrait) {
                menu.marginLeft=getResources().getDimension(R.dimen.toolbar_size)+leftOffset;
                menu.marginRight=-1;
                menu.marginBottom=leftOffset;
                menu.marginTop=-1;
            } else {
                menu.marginLeft=leftOffset;
                menu.marginTop=getResources().getDimension(R.dimen.toolbar_size)+leftOffset;
                menu.marginRight=-1;
                menu.marginBottom=-1;
            }
            // Making the menu visible is what shows it. Its margins must already be set.
            menu.setVisibility(View.VISIBLE);
        }

        public void onUnitsChanged(String name) {
            // Each layout is rebuilt only when its check reports that it differs for this name.
            if (!isPortraitUnchanged(GPSTestPlus.this.currentFileName,name)){
                buildCompassGlyph();
            }
            if (!isLandscapeUnchanged(GPSTestPlus.this.currentFileName,name)){
                buildSpeedGlyph();
            }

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
        public boolean onTouchEvent(MotionEvent event) {
            float x,y;
            // Attempt to give special handling to coordinate position when toolbar takes up space.
            x=event.getX();
            y=event.getY();
            if (portrait) {
                // With invertY set, the vertical coordinate is mirrored only past the toolbar
                // band, so the toolbar keeps its own hits. For example, with height 1000 and
                // toolbar 100, y 300 becomes 800, while y 60 stays 60.
                if (invertY && y > getResources().getDimension(R.dimen.toolbar_size)) {
                    y = getHeight() - y + getResources().getDimension(R.dimen.toolbar_size);
                }
            } else {
                // In landscape the test is on x, because the toolbar runs down the left edge, but
                // the mirroring still applies to y, without a toolbar offset.
                if (invertY && x > getResources().getDimension(R.dimen.toolbar_size)){
                    y=getHeight()-y;
                }
            }
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    // Starting lastX/lastY at the down point gives the default release branch a
                    // valid position even when no move arrives.
                    lastX = downX;
                    lastY = downY;
                    touchCancelled = false;
                    pressedId=hitTest(x, y);
                    if (findElement(pressedId)!=null) pressFeedback.start();
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    if (!touchCancelled) {
                        int upId=hitTest(x,y);
                        // Check to see if user started and ended touch on the same element - if so execute action command.
                        if (upId==pressedId){
                            switch (upId){
                                case 1:
                                    // The theme is rebuilt before the layout refresh, so refreshed
                                    // views pick up the new colours.
                                    Theme.nightMode=Theme.nightMode?false:true;
                                    Theme.rebuild();
                                    GPSTestPlus.this.refreshLayout();
                                    break;
                                case 2:
                                    // Create new location.
                                    infoView2.setEditMode(0);
                                    // recordNo is set to -1 before fillNewRecord runs.
                                    infoView2.recordNo=-1;
                                    infoView2.fillNewRecord();
                                    GPSTestPlus.this.pushScreen(GPSTestPlus.currentPage);
                                    GPSTestPlus.this.showScreen(9);
                                    break;
                                case 3:
                                    // While waypointSelected is -1, this opens screen 10.
                                    // Otherwise it offers to stop navigating instead.
                                    if (waypointSelected==-1){
                                        GPSTestPlus.this.pushSettingsToModules();
                                        GPSTestPlus.this.pushScreen(GPSTestPlus.currentPage);
                                        GPSTestPlus.this.showScreen(10);
                                    } else {
                                        GPSTestPlus.this.showStopNavigationDialog(getWidth());
                                    }
                                    break;
                                case 4:
                                    // Settings are pushed to the modules before the screen they
                                    // feed is shown.
                                    GPSTestPlus.this.pushSettingsToModules();
                                    GPSTestPlus.this.pushScreen(GPSTestPlus.currentPage);
                                    GPSTestPlus.this.showScreen(7);
                                    break;
                                case 5:
                                    // Show toolbar menu.
                                    layoutMenu();
                                    break;
                                case 6:
                                    GPSTestPlus.this.showScreen(1);
                                    break;
                                case 7:
                                    GPSTestPlus.this.showScreen(2);
                                    break;
                                case 8:
                                    GPSTestPlus.this.showScreen(4);
                                    break;
                                case 9:
                                    GPSTestPlus.this.showScreen(3);
                                    break;
                                case 10:
                                    GPSTestPlus.this.showScreen(5);
                                    break;
                                default:
                                    // This tests lastX/lastY, the point of the last move or, with
                                    // no move, the down point, rather than the release point.
                                    Element element=elementAt(hitTest(lastX,lastY));
                                    // Touching the compass ring opens its dialog.
                                    if (element!=null && (element.kind==39 || element.kind==40)) {
                                        GPSTestPlus.this.compassView.openDetail(getWidth(),getHeight(),portrait);
                                    }
                                    break;
                            }
                        }
                    }
                    // This is reset on every release, including cancelled touches and releases
                    // that ran no action.
                    pressedId=0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!touchCancelled) {
                        lastX=x;
                        lastY=y;
                        pressedId=hitTest(x,y);
                        invalidate();
                    }
                    break;
            }
            // Returning true keeps this view receiving the MOVE and UP events that follow a DOWN,
            // whatever the base class returns.
            super.onTouchEvent(event);
            return true;
        }
    }

}
