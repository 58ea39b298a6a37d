package com.gallania.viewer.excel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dradenia.utils.ErrorUtils;
import com.gallania.googleapi.ConvertionConfirmActivity;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;

import java.text.MessageFormat;

import jxl.read.biff.BiffException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.record.RecordFormatException;

/**
 * Displays exception stack trace to end user and gives an option to forward
 * information to the application publisher.
 *
 * Prerequisite: programmer did set the last exception in the application instance.
 */
public class ShowExceptionActivity extends Activity {

    /**
     * Called when activity created.
     * 
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_dialog);

        // Set first so that every exit, including the early finish below, reports cancellation.
        setResult(RESULT_CANCELED);

        ExcelViewerApplication app = getApp();
        final Throwable e = app.getLastException();
        
        // This is cleared before the null check, so a stored exception is shown at most once, even
        // if the screen closes early.
        app.setLastException(null); // performed to avoid considering we display exception where we do not

        // Without a stored exception the screen closes at once and shows nothing.
        if(e == null) {
            finish();
        } else {
            String exceptionClass = e.getClass().getSimpleName();
            String description;
            // The R.string.error_occured template fills its {0} with the class name, adding " -
            // message" when the message is not null.
            if( e.getMessage() != null ) {
                description = MessageFormat.format( getString(R.string.error_occured), exceptionClass + " - " + e.getMessage());
            } else {
                description = MessageFormat.format( getString(R.string.error_occured), exceptionClass);
            }
            String details = getString(R.string.exception_details);

            TextView txt = (TextView)findViewById(R.id.text);
            // getFullStackTrace also includes the nested causes.
            txt.setText( description + "\n\n" + details + "\n\n" + ExceptionUtils.getFullStackTrace(e));
            
            //---click listener for the ok button---
            Button btnOk = (Button)findViewById(R.id.ok);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            
            //---click listener for the see faq button---
            Button btnFAQ = (Button)findViewById(R.id.see_faq);
            btnFAQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFaq();
                }
            });

            //---click listener for the forward to publisher button---
            Button btnSendToPublisher = (Button)findViewById(R.id.forward_to_publisher);
            btnSendToPublisher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    forwardToPublisher(e);
                }
            });
            
            //---click listener for the try google conversion button---
            Button btnTryGoogleConvert = (Button)findViewById(R.id.try_google_convert);
            btnTryGoogleConvert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryGoogleConvert();
                }
            });
            
            // modify applicative UI for some specific exceptions types
            if(e instanceof ArrayIndexOutOfBoundsException) {
                // Visibility for other exception types comes from the layout.
                // ArrayIndexOutOfBounds offers the Google conversion instead of forwarding. The
                // format, memory and encryption cases below hide both buttons.
                btnSendToPublisher.setVisibility(View.GONE);
                btnTryGoogleConvert.setVisibility(View.VISIBLE);
            } else if(e instanceof BiffException) {
                btnSendToPublisher.setVisibility(View.GONE);
                btnTryGoogleConvert.setVisibility(View.GONE);
            } else if(e instanceof RecordFormatException) {
                btnSendToPublisher.setVisibility(View.GONE);
                btnTryGoogleConvert.setVisibility(View.GONE);
            } else if(e instanceof OutOfMemoryError) {
                btnSendToPublisher.setVisibility(View.GONE);
                btnTryGoogleConvert.setVisibility(View.GONE);
            } else if(e instanceof EncryptedDocumentException) {
                btnSendToPublisher.setVisibility(View.GONE);
                btnTryGoogleConvert.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finishes current activity and start a new one to confirm user wants to start a Google conversion
     */
    protected void tryGoogleConvert() {
        // When offline, only a toast is shown and this screen stays open.
        if( getApp().isConnected() == false ) {
            Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_LONG).show();
        } else {
            // start the Google conversion confirmation screen
            finish();
            // finish() only schedules the close, so this launch still happens, and the user does
            // not come back to this screen.
            startActivity(new Intent(this, ConvertionConfirmActivity.class));        	
        }
    }
    
    /**
     * Start the activity which displays FAQ questions and answers
     */
    protected void startFaq() {
        Intent intent = new Intent(this, FaqActivity.class);
        startActivity(intent);
    }

    /**
     * Starts the activity built to send the error information to the publisher
     */
    protected void forwardToPublisher(Throwable e) {
        // The mail intent carries the application full title and the throwable.
        startActivity(ErrorUtils.functionSendErrors(getApp().getFullTitle(), e));
    }

    /**
     * Convenient function to get application instance 
     *
     * @return application instance
     */
    protected ExcelViewerApplication getApp() {
        return (ExcelViewerApplication) getApplication();
    }
}
