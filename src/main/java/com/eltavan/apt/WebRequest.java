package com.eltavan.apt;

/**
 * Holds a web request as an event.  It is built either from the whole request string, which is then
 * parsed into its url and parameters, or from all the information in the request string.
 *
 *
 */
public class WebRequest extends EventObject {

    private Object[] myArgs;
    private String myUrl;
    private int myPort;
    private String myIpAddress;
    private String myFullUrl;

    public WebRequest(Object parent, String url, int port, Object[] args){
        super.mySource = parent;
        myPort = port;
        myUrl = url;
        myArgs = args;
    }

    public WebRequest(String request, String ipAddress, int port){
        myUrl = getUrl(request);
        myArgs = getParams(request);
        myPort = port;
        myIpAddress = ipAddress;
        myFullUrl = request;
    }

    public Object[] getParams(){
        return myArgs;
    }

    public String getUrl(){
        return myUrl;
    }

    public int getPort(){
        return myPort;
    }

    public String getIpAddress(){
        return myIpAddress;
    }

    //Note: this rebuilds the url from its parts.  It may not
    //return the url in exactly the same format that it was sent. 
    public String getShortSignatureUrl(){
        String url = myUrl;
        if (myArgs != null) {
            for (int i = 0; i < myArgs.length; i++){
                if (i == 0){
                    url += "?";
                } else {                            
                    url += "&";
                }
                url += (String) myArgs[i];
            } 
        }
        return url+" ";
    }

    //Returns the path from the first '/' up to the '?' or the following space.
    public static String getUrl(String request){
        byte[] parse = request.getBytes();
        int start = request.indexOf('/');
         for (int i = start; i < parse.length; i++ ){
            switch (parse[i]){
                case '?':
                    return request.substring(start, i);
                case ' ':
                    return request.substring(start, i);
            }
        }
        return request;
    }

    //Returns the '&' separated parameters between the '?' and the following space.
    public static Object[] getParams(String request){
        Object[] params = new Object[request.length()];
        byte[] parse = request.getBytes();
        int param = 0;
        //Start just after the '?'.  (ex: "GET /search?userquery=dud HTTP/1.1")
        int last = request.indexOf('?') + 1;
        
        //If a '?' does not exist
        if (last == 0){
            return new Object[0];
        }
        
        //Go through the rest of the request, and save the params
        for (int i = last; i < parse.length; i++){
            switch (parse[i]){
                case '&':
                    params[param++] = request.substring(last, i);
                    last = i + 1;
                    break;
                case ' ':
                    params[param++] = request.substring(last, i);
                    Object[] returnParams = new Object[param];
                    for (int j = 0; j < param; j++){
                        returnParams[j] = params[j];
                    }
                    return returnParams;
            }
        }
        //For the case that no space follows the parameters
        return null;
    }
}
