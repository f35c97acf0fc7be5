package app.network;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import app.core.AppLog;
import app.util.Message;
import app.util.Utility;

import resources.StringResources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NetworkEmail
{
	// attachment structure
	public static class Attachment
	{
		public String fileName = "";
		public String content = "";
	}

/**
 * validate an email address
 *
 * @param context app context
 * @param email address to check
 * @return success or error message
 */
public static Message validateEmail( Context context, String email )
{
    // validate
    if( email == null || email.isBlank() )
    {
        return Message.newError().setText( context.getString( StringResources.invalidEmail ).replace( "$1", "" ) );
    }
    else
    {
        email = email.trim();

        boolean ok = true;
        ok = ok && email.contains( "@" );
        ok = ok && email.contains( "." );
        ok = ok && !email.contains( " " );
        ok = ok && !email.startsWith( "@" );
        ok = ok && !email.endsWith( "@" );
        ok = ok && !email.endsWith( "." );
        ok = ok && email.length() >= 6;

        if( !ok )
        {
            return Message.newError().setText( context.getString( StringResources.invalidEmail ).replace( "$1", email ) );
        }

        // ok
        return Message.newSuccess();
    }
}

// total size of all files in the list
private static long totalFileSize( List fileList )
{
    long sizeCur = 0;
    for( Object fo : fileList )
    {
        if( fo == null ) continue;

        File f = (File) fo;
        sizeCur += f.length();
    }
    return sizeCur;
}

// build a list of attachement objects, including base64 encoded file content
// from a list of files
// return NULL in case of error, e.g. OutOfMemory
public static List makeAttachmentsFromFiles( List fileList )
{
    // safety check, size must not exceed 20 MB
    int sizeMax = (1024 * 1024 * 20);

    if( totalFileSize( fileList ) > sizeMax )
    {
        return null;
    }


    // OK to process
    List attachments = new ArrayList(); // list of Attachments

    for( Object fo : fileList )
    {
        if( fo == null ) continue;

        File f = (File) fo;

        Attachment aAtt = new Attachment();
        aAtt.fileName = f.getName();

        try( FileInputStream is = new FileInputStream( f ) )
        {

            // b64encode the content of the file
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            while( (b = is.read()) != -1 )
            {
                baos.write( b );
            }
            aAtt.content = Utility.base64Encode( baos.toByteArray(), false );
            baos.close();
            is.close();

            // add
            attachments.add( aAtt );
        }
        catch( OutOfMemoryError oome )
        {
            attachments.clear();
            return null;
        }
        catch( Exception e )
        {
            AppLog.errorThrowable( "NetworkEmail.makeAttachmentListFromFileList: error while creating attachment from file '" + f.getPath() + "'", e );
            attachments.clear();
            return null;
        }
    }


    return attachments;
}

// build a list of attachement objects, including base64 encoded file content
// from a list of file names, located in a single directory
// return NULL in case of error, e.g. OutOfMemory
public static List makeAttachmentsFromNames( String dir, List fileNameList )
{
    List files = new ArrayList(); // list of files

    for( Object o : fileNameList )
    {
        String fileName = (String) o;

        files.add( new File( dir, fileName ) );
    }

    return makeAttachmentsFromFiles( files );
}

	private static String[] newStringArray( int ignoredSize )
	{
	return new String[ ignoredSize ];
	}

public static Message sendByIntent( Context current, String to, String phone, String subject, String messageText, String messageHTML, ArrayList attachments )
{
        // ACTION_SEND MULTIPLE if we have one or more attachments
        String action = (attachments != null && attachments.size() > 0)
            ? Intent.ACTION_SEND_MULTIPLE
            : Intent.ACTION_SEND;
        Intent intent = new Intent( action );

        intent.setType( "text/plain" );

        if( to != null )
        {
            String s = to.replace( "\n", "," );
            s = s.replace( " ", "" );
            String[] emailAddresses = s.split( "," );
            if( emailAddresses.length > 0 )
            {
            intent.putExtra( Intent.EXTRA_EMAIL, emailAddresses );
            }
        }

        if( subject != null )
        {
        intent.putExtra( Intent.EXTRA_SUBJECT, subject );
        }

            if( messageText != null )
            {
            intent.putExtra( Intent.EXTRA_TEXT, (CharSequence) messageText );

            if( messageHTML != null )
            {
            intent.putExtra( Intent.EXTRA_HTML_TEXT, (CharSequence) messageHTML ); // HTML_TEXT
            }
            }

            // WhatsApp recipient in extra "jid": phone number without '+', spaces, slashes or dashes
            if( null != phone )
            {
            String s = phone.trim().replace( "+", "" ).
                replace( " ", "" ).replace( "/", "" ).replace( "-", "" );

            if( s.length() > 0 )
                {
                s = s + "@s.whatsapp.net";
            intent.putExtra( "jid", s );
                }
            }

            // add att.
            if( (attachments != null) && (attachments.size() > 0) )
            {
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            intent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, attachments );

            // clip data with the MIME types of all attachments
        ContentResolver resolver = current.getContentResolver();

            ArrayList uris = attachments;
            String[] mimeTypes = (String[]) uris.stream().map( new ContentTypeFunction(resolver)  ).toArray( NetworkEmail::newStringArray );

                ClipData cd = new ClipData( subject, mimeTypes,
                    new ClipData.Item( messageText, messageHTML, null, (Uri) uris.get( 0 ) ) );

                    if( uris.size() > 1 )
                    {
                    for( int i = 1; i < uris.size(); i++ )
                        {
                        cd.addItem( new ClipData.Item( messageText, messageHTML, null, (Uri) uris.get( i ) ) );
                        }
                    }

            intent.setClipData( cd );
            }

        try
        {
        current.startActivity( Intent.createChooser( intent,
            current.getString( StringResources.shareChooserTitle ) ) );
        }
        catch( ActivityNotFoundException ex )
        {
        return Message.newError().setText( StringResources.noAppForSending );
        }
        return Message.newSuccess();
}

/**
 * simple mail send via the webserver script srvMailSend.php
 * { mailData: { to: "..", subject: "..", attachments: [{filename: ".", content: "*base64*"}] } }
 *
 * @param current context
 * @param serverURL .. script must exist on server
 * @param acceptHost .. host to add to the trusted hosts
 * @param accountName .. server login data
 * @param accountPassword .. see accountName
 * @param appUUID  .. app UUID as unique id
 * @param from .. email from address
 * @param to .. ..
 * @param cc .. ..
 * @param bcc .. ..
 * @param subject .. ..
 * @param messageText .. ..
 * @param messageHTML .. optional alternative HTML message
 * @param attachments .. see makeAttachmentsFromFiles
 *
 * @return success or error message
 */
public static Message sendMailViaServer( Context current, String serverURL, String acceptHost, String accountName, String accountPassword, String appUUID, String from, String to,
                                              String cc, String bcc, String subject,
                                              String messageText, String messageHTML,
                                              List attachments )
{
    if( serverURL == null || serverURL.isEmpty() )
    {
        String s = "NetworkEmail.sendMailViaServer: no server URL configured!";
        AppLog.errorTagged( "Speedy", s );
        return Message.newError().setText( "No server URL configured!" );
    }


    // input validate
    if( to == null || to.isBlank() )
    {
        return Message.newError().setText( current.getString( StringResources.invalidEmail ).replace( "$1", "" ) );
    }

    to = to.replace( "\n", "," ).replace( " ", "" );

    if( cc != null )
    {
        cc = cc.replace( "\n", "," ).replace( " ", "" );
    }

    if( bcc != null )
    {
        bcc = bcc.replace( "\n", "," ).replace( " ", "" );
    }

    // replace @ symbol in subject
    if( subject != null )
    {
        subject = subject.replaceAll( "[@]", "" );
    }

    // create URL
	String username = "tmpSrvUsr";
	String password = "YOUR_SERVER_PASSWORD";
	if( accountName != null && accountName.length() > 0 && accountPassword != null && accountPassword.length() > 0 )
		{
		username = accountName;
		password = accountPassword;
		}

	String url = serverURL + "/srvMailSend.php?" +
		"accountName=" + NetworkManager.urlEncode( username ) +
		"&accountPasswd=" + NetworkManager.urlEncode( password ) +
		(( appUUID != null && appUUID.length() > 0 ) ? ( "&appUUID=" + NetworkManager.urlEncode( appUUID ) ) : ( "" ) );

	NetworkManager.getInstance().addTrustedHosts( serverURL, acceptHost );

    NetworkRequest rreq = new NetworkRequest();

    JSONObject jeditor = new JSONObject();
    JSONObject jmd = new JSONObject(); // mail data

    // fill
    try
        {
        jmd.putOpt( "to", to );

        if( from != null && from.length() > 0 )
            {
            jmd.putOpt( "from", from );
            }

        if( cc != null && cc.length() > 0 )
            {
            jmd.putOpt( "cc", cc );
            }

        if( bcc != null && bcc.length() > 0 )
            {
            jmd.putOpt( "bcc", bcc );
            }

        jmd.putOpt( "subject", subject );

        if( messageText != null && messageText.length() > 0 )
            {
            jmd.putOpt( "message", messageText );
            }

        if( messageHTML != null && messageHTML.length() > 0 )
            {
            jmd.putOpt( "messageHTML", messageHTML );
            }

        // attachments
        if( attachments != null && attachments.size() > 0 )
            {
            JSONArray jarr = new JSONArray();
            for( Object o : attachments )
                {
                Attachment attachment = (Attachment)o;

                JSONObject j = new JSONObject();
                j.putOpt( "filename", attachment.fileName );
                j.putOpt( "content", attachment.content  );
                jarr.put( j );
                }
            jmd.putOpt( "attachments", jarr );
            }

        jeditor.put( "mailData", jmd );
        }
        catch( Exception e )
        {
        String emsg = "NetworkEmail.sendMailViaServer: exception.";
        AppLog.errorThrowable( emsg, e );
        return Message.newError().setText(
            current.getString( StringResources.mailDataError ) + " " +
            e.getClass() +
            ". " + e.getMessage() );
    }

    String sb = jeditor.toString();

    // size limit of the mail data
    if( sb.length() > 22000000 )
    {
    return Message.newError().setText( StringResources.mailTooLarge );
    }

    // blocking request, allowed on the calling thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

    rreq.setReadTimeoutSeconds( 10 );
    rreq.requestSync( url, "UTF-8", sb );

    // handle result
    if( rreq.getResponseCode() != HttpURLConnection.HTTP_OK )
    {
    return Message.newError().setText(
        current.getString( StringResources.mailSendFailed ).replace( "$1", to ) + "\n\n" + rreq.getResponseCode() + " " + rreq.getResponseMessage() );
    }

    // else, success
    return Message.newSuccess().setText(
        current.getString( StringResources.mailSent ).replace( "$1", to ) );
}

}
