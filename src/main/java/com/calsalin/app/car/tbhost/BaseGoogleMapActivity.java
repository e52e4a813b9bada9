/*
 * Base activity for screens that host a Google map. It sets up PrefUtils in onCreate and takes the
 * GoogleMap from the R.id.map_view fragment once a layout is set. It keeps the "app_is_open"
 * preference true from onResume until onPause or onDestroy. Subclasses read the protected
 * googleMap field after calling setContentView.
 */
package com.calsalin.app.car.tbhost;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.calsalin.app.car.R;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.util.PrefUtils;

public class BaseGoogleMapActivity extends BaseActivity {

    /**
     * Null until setContentView finds the map fragment; it stays null, and a toast is shown, when
     * getMap() returns null.
     */
    protected GoogleMap googleMap;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        // onCreate runs before onResume, so PrefUtils is ready before the lifecycle methods below
        // write the open flag.
        PrefUtils.init( BaseGoogleMapActivity.this );
    }


    @Override
    public void setContentView(int layoutResID) {
        super.setContentView( layoutResID );

        // The map is looked up only while the field is null, so a second setContentView call keeps
        // the first map.
        if ( googleMap == null ) {
            googleMap = ( (SupportMapFragment) getSupportFragmentManager().findFragmentById(
                    R.id.map_view ) ).getMap();
        }

        if ( googleMap == null ){
            Toast.makeText( getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT)
                    .show();
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
	    PrefUtils.putBoolean( "app_is_open", true );
	}

	@Override
	protected void onPause() {
		super.onPause();
	    PrefUtils.putBoolean( "app_is_open", false );
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	    PrefUtils.putBoolean( "app_is_open", false );
	}

	@Override
	protected void onStop() {
		super.onStop();		

	}

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // Any exception from starting the target, such as no activity matching the intent, is
        // caught and dropped, so the call just returns.
        try
        {
            super.startActivityForResult(intent, requestCode);
        }
        catch (Exception e)
        {
            // 启动失败时忽略异常
        }
    }
}
