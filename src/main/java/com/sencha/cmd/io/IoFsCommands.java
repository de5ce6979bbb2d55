/*
 * Defines the iofs subcommands that list, remove, download and upload files in an application's
 * Sencha.io cloud file system. Each command extends a shared base that holds the credential, team
 * and path fields and provides init and shutdown. Each execute method first checks its required
 * values. It then calls init to set up Sencha.io, authenticate and choose a team, scans that
 * team's apps for the one named by appName, works in the namespace apps/ plus that app's id, and
 * finally calls shutdown to stop the messaging transport. Remote paths are split into a directory
 * and a file name by a shared helper before remove, read and write calls.
 */
package com.sencha.cmd.io;

import com.sencha.cli.Command;
import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.BaseConfigCommands;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;

import io.sencha.App;
import io.sencha.Config;
import io.sencha.Developer;
import io.sencha.FileServiceClient;
import io.sencha.Io;
import io.sencha.Team;
import io.sencha.messaging.AuthenticationException;
import io.sencha.messaging.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

@Doc("Manage Files stored in the Sencha.io cloud platform")
public class IoFsCommands extends BaseConfigCommands {
    
    /**
     * Shared by every command and also handed to the Io library in init, so the library's log
     * output goes to the same logger.
     */
    private static final Logger _logger = SenchaLogManager.getLogger();

    
    /**
     * Base for the four file commands. Each instance holds its own option values and Sencha.io
     * configuration, and once init has run, it also holds the authenticated developer and the
     * chosen team.
     */
    private class BaseIoCommand extends Command {
        
        public BaseIoCommand() {}
        
        /**
         * Compared exactly, case-sensitively, with each team app's name to pick the target app.
         */
        protected String _appName;
        
        @Required
        @Doc("The Sencha.io application name.")
        @ConfigKey("io.config.appname")
        public void setAppName( String value ) { _appName = value; }
        public String getAppName() { return _appName; }
        
        protected String _username;
        
        @Required
        @Doc("The developer's username.")
        @ConfigKey("io.config.username")
        public void setUsername( String value ) { _username = value; }
        public String getUsername() { return _username; }
        
        protected String _password;
        
        @Required
        @Doc("The developer's password.")
        @ConfigKey("io.config.password")
        public void setPassword( String value ) { _password = value; }
        public String getPassword() { return _password; }
        
        /**
         * Optional; when null, init keeps the developer's first team.
         */
        protected String _teamName;
        
        @Doc("The developer's team.")
        @ConfigKey("io.config.team")
        public void setTeamName( String value ) { _teamName = value; }
        public String getTeamName() { return _teamName; }
        
        /**
         * Built once per command instance. The service address comes from the io.config.url system
         * property, falling back to the built-in default, and the same value is passed for both
         * address arguments.
         */
        protected Config _sioConfig = new Config(Config.TransportType.Websocket, "sio-cmd", "sio-cmd",
                System.getProperty("io.config.url", "https://api.sencha.io"), System.getProperty("io.config.url", "https://api.sencha.io"), null, null, null);
        
        /**
         * Both are set only by init, and team stays null until init succeeds, so every execute
         * calls init before reading team.
         */
        protected Developer developer;
        protected Team team;
        
        /**
         * Remote path. The rm, get and put commands pass it through splitPathIntoPathAndFile
         * before calling the file API.
         */
        protected String _path;
        
        @Doc("The filesystem path being queried or written to.")
        public void setPath( String value ) { _path = value; }
        public String getPath() { return _path; }
        
        
        /**
         * Order matters: the configuration and logger are given to Io before Io.init runs, and
         * authentication then fills developer and team. Any AuthenticationException or
         * ServiceException is rethrown as an ExState carrying the library message, so callers deal
         * with a single exception type.
         */
        protected void init() {
            
            /**
             * Initializes the Sencha.io platform and authenticates the developer and team
             */
            
            Io.setup(_sioConfig);        
            
            Io.logger = _logger;     


            try
            {
                _logger.info("initializing Sencha.io...");
                Io.init();
                _logger.info("authenticating developer...");
                developer = Developer.authenticate(_username,_password);
                List<Team> teams = developer.getTeams(true);
                // An empty team list is fatal, since every later step needs a team.
                if(teams.isEmpty())
                    throw new ExState("No team found for developer "+_username);
                // Default choice. It is kept when there is one team and no teamName, and it serves
                // as the baseline for the name check below.
                team = teams.get(0);
                if(teams.size()>1 || _teamName!=null)
                {
                    if(_teamName!=null)
                    {
                        for(Team t : teams)
                        {
                            // Names are compared exactly with equals, and the first matching team
                            // wins.
                            if(t.getName().equals(_teamName))
                            {
                                team = t;
                                break;
                            }
                        }
                        // If no team matched, team still holds the first entry, so this check
                        // throws. For example, teams alpha and beta with teamName gamma leave team
                        // as alpha and raise the not-found error.
                        if(!team.getName().equals(_teamName))
                            throw new ExState("Team "+_teamName+" not found for developer "+_username);
                    }
                    else
                    {
                        // With several teams and no teamName, the first team is still used; only a
                        // warning is logged.
                        _logger.warn("Ambiguous Team found for "+_username+"; Suggest using the teamName parameter to specify team.");
                    }
                }
                _logger.info("using team: "+team.getName()+"...");
            }
            catch(AuthenticationException ae)
            {
                throw new ExState("Error encountered authenticating developer ("+ae.getMessage()+")");
            }
            catch(ServiceException se)
            {
                throw new ExState("Error encountered during initialization ("+se.getMessage()+")");
            }
        }
        
        /**
         * Each execute calls this last: after the matching app has been handled, or after no app
         * matched.
         */
        protected void shutdown() {
            
            _logger.info("shutting down Sencha.io...");
            Io.messaging.getTransport().stop();
            
        }
        
    }

    @Doc("List all files in the file system for the supplied path")
    public class LsCommand extends BaseIoCommand {
        
        public LsCommand() 
        {    
        }
        
        public void execute(
            @Configures("appName") String appName,
            @Configures("path") String path,
            @Configures("username") String username,
            @Configures("password") String password,
            @Configures("teamName") String teamName) throws Exception
        {   
            // Only the username and password fields are checked. If either is missing, the usage
            // text is logged and an ExState stops the command before any network work.
            if(_username==null || _password==null)
            {    
                _logger.info("Usage: sencha iofs ls <appName> <path> <username> <password> <teamName>");
                _logger.info("appName: the name of the application whose filesystem will be queried");
                _logger.info("path: the path on the file system to query.  Ex: '/'");
                _logger.info("username: your Sencha.io username");
                _logger.info("password: your Sencha.io password");
                _logger.info("teamName: the Team name in which to create the app (optional)");
                throw new ExState("Required Parameters Not Supplied"); 
            }
            
            init();
            
            // The first app whose name matches is handled, and then the loop breaks. If no app
            // matches, nothing is listed, but shutdown still runs.
            List<App> teamApps = team.getApps();
            for(App app : teamApps)
            {
                if(!app.getName().equals(_appName))
                    continue;
                
                _logger.info("Listing path '"+path+"' for "+_appName);
                
                // Namespace form shared by every command: the literal apps/ followed by the app
                // id.
                String namespace = "apps/"+app.getId();
                
                List<FileServiceClient.FileObject> results = Io.fs.list(namespace,path);
                for(FileServiceClient.FileObject fo : results)
                {
                    // Entries with size -1 print only path plus name; others append the byte
                    // count. For example, path /docs/ and name a.txt with size 12 print
                    // /docs/a.txt 12 bytes.
                    _logger.info(fo.path+fo.name+" "+(fo.size!=-1?fo.size+" bytes":""));
                }
                
                break;
            }
            
            shutdown();
        }
        
    }
    
    /**
     * Splits a remote path into a two-element list of directory and file name for the file API;
     * path must be non-null. The directory defaults to / when nothing precedes the last slash.
     * Examples: /docs/a.txt gives /docs and a.txt; /a.txt gives / and a.txt; a.txt gives / and
     * a.txt; / gives / and an empty name.
     */
    private List<String> splitPathIntoPathAndFile(String path)
    {
        List<String> pathAndFile = new ArrayList<String>();
        //now we want to reformat the path
        String apiPath = "/";
        String name = "";
        // Only one trailing slash is removed, so a directory path yields the directory itself as
        // the name part; for example, /docs/ gives / and docs.
        if(path.endsWith("/"))
            path = path.substring(0,path.length()-1);
        
        if(path.indexOf('/')!=-1)
        {
            apiPath = path.substring(0,path.lastIndexOf('/'));
            if(apiPath.equals(""))
                apiPath="/";
            name = path.substring(path.lastIndexOf('/')+1);
        }
        else
            name = path;
        
        pathAndFile.add(apiPath);
        pathAndFile.add(name);
        
        return pathAndFile;  
    }

    @Doc("Remove a file or directory from the file system")
    public class RmCommand extends BaseIoCommand {
        
        public RmCommand() 
        {    
        }
        
        public void execute(
            @Configures("appName") String appName,
            @Configures("path") String path,
            @Configures("username") String username,
            @Configures("password") String password,
            @Configures("teamName") String teamName) throws Exception
        {   
            if(_username==null || _password==null)
            {    
                _logger.info("Usage: sencha iofs rm <appName> <path> <username> <password> <teamName>");
                _logger.info("appName: the name of the application whose filesystem will be altered");
                _logger.info("path: the file or directory to remove.  If path is a directory, it will remove the directory and all of it's contents.");
                _logger.info("username: your Sencha.io username");
                _logger.info("password: your Sencha.io password");
                _logger.info("teamName: the Team name in which to create the app (optional)");
                throw new ExState("Required Parameters Not Supplied"); 
            }
            
            init();
            
            List<App> teamApps = team.getApps();
            for(App app : teamApps)
            {
                if(!app.getName().equals(_appName))
                    continue;
                
                _logger.info("Removing file '"+path+"' from "+_appName);
                
                String namespace = "apps/"+app.getId();
                
                List<String> pathAndFile = splitPathIntoPathAndFile(path);
                
                Io.fs.remove(namespace,pathAndFile.get(0),pathAndFile.get(1));
                _logger.info("File removed.");
                
                break;
            }
            
            shutdown();
        }
        
    }

    @Doc("Retrieve a remote file from the file system")
    public class GetCommand extends BaseIoCommand {
        
        public GetCommand() 
        {    
        }
        
        public void execute(
            @Configures("appName") String appName,
            @Configures("path") String path,
            @Configures("username") String username,
            @Configures("password") String password,
            @Configures("teamName") String teamName) throws Exception
        {   
            if(_username==null || _password==null)
            {    
                _logger.info("Usage: sencha iofs get <appName> <path> <username> <password> <teamName>");
                _logger.info("appName: the name of the application whose filesystem will be queried");
                _logger.info("path: the file to retrieve");
                _logger.info("username: your Sencha.io username");
                _logger.info("password: your Sencha.io password");
                _logger.info("teamName: the Team name in which to create the app (optional)");
                throw new ExState("Required Parameters Not Supplied"); 
            }
            
            init();
            
            List<App> teamApps = team.getApps();
            for(App app : teamApps)
            {
                if(!app.getName().equals(_appName))
                    continue;
                
                _logger.info("Retrieving file '"+path+"' from "+_appName+" to your current working directory...");
                
                String namespace = "apps/"+app.getId();
                
                List<String> pathAndFile = splitPathIntoPathAndFile(path);

                // The read result may be bytes or text, and its runtime type decides how it is
                // saved locally.
                Object result = Io.fs.read(namespace,pathAndFile.get(0),pathAndFile.get(1));
                _logger.info("File retrieved...");
                if(result instanceof byte[])
                {
                    
                    // Saved under the bare file name in the current working directory, replacing
                    // any existing file with that name; the remote directory part is not recreated
                    // locally.
                    FileOutputStream fos = new FileOutputStream("./"+pathAndFile.get(1));
                    fos.write(((byte[])result));
                    fos.close();
                }
                else if(result instanceof String)
                {
                    
                    // FileWriter encodes text in the platform default charset. A result that is
                    // neither bytes nor text writes nothing.
                    FileWriter fw = new FileWriter("./"+pathAndFile.get(1));
                    fw.write(((String)result),0,((String)result).length());
                    fw.close();
                }
                
                _logger.info("File written...");
                
                break;
            }
            
            shutdown();
        }
        
    }

    @Doc("Upload a file to the remote filesystem")
    public class PutCommand extends BaseIoCommand {
        
        public PutCommand() {}
        
        private String _localPath;

        @Doc("The local path of the file to be uploaded")
        public void setLocalPath( String value ) { _localPath = value; }
        public String getLocalPath() { return _localPath; }
        
        private String _contentType;

        @Doc("The MIME content type of the file to be uploaded")
        public void setContentType( String value ) { _contentType = value; }
        public String getContentType() { return _contentType; }
        
        public void execute(
            @Configures("appName") String appName,
            @Configures("path") String path,
            @Configures("localPath") String localPath,
            @Configures("contentType") String contentType,
            @Configures("username") String username,
            @Configures("password") String password,
            @Configures("teamName") String teamName) throws Exception
        {   
            // Unlike the other commands, every field except teamName is required here, including
            // localPath and contentType.
            if(_appName==null || _path==null || _username==null || _password==null || _localPath==null || _contentType==null)
            {    
                _logger.info("Usage: sencha iofs put <appName> <path> <localPath> <contentType> <username> <password> <teamName>");
                _logger.info("appName: the name of the application whose filesystem will be altered");
                _logger.info("path: the remote path of the file to be uploaded");
                _logger.info("localPath: the local path to the file to be uploaded");
                _logger.info("contentType: the MIME content type of the file to be uploaded.  An empty string is treated as generic binary.");
                _logger.info("username: your Sencha.io username");
                _logger.info("password: your Sencha.io password");
                _logger.info("teamName: the Team name in which to create the app (optional)");
                throw new ExState("Required Parameters Not Supplied"); 
            }
            
            init();
            
            List<App> teamApps = team.getApps();
            for(App app : teamApps)
            {
                if(!app.getName().equals(_appName))
                    continue;
                
                
                // Decides between create and write; it becomes true only if getFileInfo returns
                // normally.
                boolean fileExists = false;
                String namespace = "apps/"+app.getId();
                
                List<String> pathAndFile = splitPathIntoPathAndFile(path);
                
                _logger.info("Checking for presence of file...");
                try
                {
                    Io.fs.getFileInfo(namespace,pathAndFile.get(0),pathAndFile.get(1));
                    fileExists = true;
                }
                catch(ServiceException se)
                {
                    // Only FILE_NOT_EXISTS counts as an expected miss. Any other code, including
                    // none, is logged and still leads to a create.
                    String errorCode = (String)se.getErrorObject().get("code");
                    if(errorCode!=null && errorCode.equals("FILE_NOT_EXISTS"))
                        fileExists=false;
                    else
                       _logger.info("Unexpected error code ("+errorCode+") defaulting to file create mode");
                }
                
                _logger.info("Loading file into memory...");
                // The whole local file is loaded into memory. Each read returns at most 4096 bytes
                // and returns -1 at the end, so a 10000-byte file needs at least three reads.
                byte[] buffer = new byte[4096];
                // Opens the localPath argument, while the check above tested the _localPath field.
                FileInputStream fis = new FileInputStream(localPath);
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int lastRead = -1;
                while((lastRead = fis.read(buffer, 0, buffer.length)) != -1) 
                {
                    baos.write(buffer, 0, lastRead);
                }
                fis.close();
                byte[] content = baos.toByteArray();
                // New files go through create and existing ones through write. Both calls send the
                // contentType argument and the full byte array.
                if(false == fileExists)
                {
                    _logger.info("Uploading file '"+localPath+"' to the path "+path+" in "+_appName+"'s filesystem");
                    Io.fs.create(namespace,pathAndFile.get(0),pathAndFile.get(1),false,contentType,content);
                }
                else
                {
                    _logger.info("Overwriting file '"+path+"' in "+_appName+"'s filesystem");
                    Io.fs.write(namespace,pathAndFile.get(0),pathAndFile.get(1),contentType,content);
                }
                _logger.info("File uploaded...");
                
                break;
            }
            
            shutdown();
        }
    }

    /**
     * Each factory call returns a new command instance, so its option fields and team start unset
     * for every run.
     */
    public LsCommand createLs() {
        return new LsCommand();
    }
    
    public RmCommand createRm() {
        return new RmCommand();
    }
    
    public GetCommand createGet() {
        return new GetCommand();
    }
    
    public PutCommand createPut() {
        return new PutCommand();
    }

}
