/*
 * Provides the "sencha io" commands, which sign a developer in to the Sencha.io service and then
 * list, create, version, deploy and configure the apps and auth groups of one team. Every command
 * is an inner class built on a shared base class. Each first checks the fields its setters filled,
 * and prints usage then throws ExState when a required one is null. It then calls init to set up
 * the library, authenticate and pick a team, works only against that team, and calls shutdown to
 * stop the messaging transport. Service failures are rethrown as ExState that carries the service
 * message.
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
import io.sencha.Group;
import io.sencha.Io;
import io.sencha.Team;
import io.sencha.Version;
import io.sencha.messaging.AuthenticationException;
import io.sencha.messaging.ServiceException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

@Doc("Create, deploy and manage applications on the Sencha.io cloud platform")
public class IoCommands extends BaseConfigCommands  
{
    /**
     * Shared by every command and also assigned to the Sencha.io library in init, so library and
     * command messages go to the same logger.
     */
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    /**
     * Holds the settings and session state that all commands share. The four string fields are
     * filled by the setters below. developer and currentTeam stay null until init succeeds, so a
     * subclass must call init before touching them and shutdown when it is done.
     */
    private class BaseIoCommand extends Command
    {   
        /**
         * Subclasses read these fields directly in their null checks rather than the matching
         * execute parameters, so a value counts only once its setter has run.
         */
        public String _appName;
        public String _username;
        public String _password;
        public String _teamName;
        
        /** 
        The Sencha.io configuration required by this API at runtime
        */
        protected Config _sioConfig = new Config(Config.TransportType.Websocket, 
                "sio-cmd", "sio-cmd", System.getProperty("io.config.url", "https://api.sencha.io"), 
                System.getProperty("io.config.url", "https://api.sencha.io"), "", null, null);
        
        /**
         * Set by init from Developer.authenticate; null until then.
         */
        protected Developer developer;
        
        /**
         * Chosen in init from the developer's teams; every command's lookups of apps and groups go
         * through this team alone.
         */
        protected Team currentTeam;
        
        /**
         * Each execute repeats its own null check on this field before calling init.
         */
        @Required
        @Doc("The Sencha.io application name.")
        @ConfigKey("io.config.appname")
        public void setAppName(String appName)
        {
            this._appName=appName;
        }
        
        public String getAppName()
        {
            return this._appName;
        }
        
        @Required
        @Doc("The developer's username.")
        @ConfigKey("io.config.username")
        public void setUsername(String username)
        {
            this._username=username;
        }
        
        public String getUsername()
        {
            return this._username;
        }
        
        @Required
        @Doc("The developer's password.")
        @ConfigKey("io.config.password")
        public void setPassword(String password)
        {
            this._password=password;
        }
        
        public String getPassword()
        {
            return this._password;
        }
        
        /**
         * Optional: when it is null, init keeps the first team the service returns.
         */
        @Doc("The developer's team.")
        @ConfigKey("io.config.team")
        public void setTeamName(String teamName)
        {
            this._teamName=teamName;
        }
        
        public String getTeamName()
        {
            return this._teamName;
        }
        
        /**
         * Must run before any use of developer or currentTeam. The library gets its config and
         * logger before Io.init. Authentication comes before the team query because the teams are
         * read from the authenticated developer.
         */
        protected void init()
        {                      
            //setup sencha.io
            io.sencha.Io.setup(_sioConfig);  
            io.sencha.Io.logger = IoCommands._logger;
            
            try
            {
                IoCommands._logger.info("initializing Sencha.io...");
                io.sencha.Io.init();
                
                //setup developer
                IoCommands._logger.info("authenticating developer...");
                // The credentials come straight from the fields; each execute keeps null out with
                // its own check before it calls init.
                developer = Developer.authenticate(_username, _password);
                
                //setup team
                List<Team> teams = developer.getTeams(true);
                // Without a team no command has anything to work on, so this stops here rather
                // than leaving currentTeam null.
                if(teams.isEmpty())
                    throw new ExState("No team found for developer " + _username);
                // The first team is the default, and it stays when there is only one team and no
                // name was given.
                currentTeam = teams.get(0);
                // Example: with teams [Alpha, Beta] and no team name, Alpha stays and a warning is
                // logged. With team name "Beta" the loop switches to Beta. With "Gamma" nothing
                // matches, currentTeam is still Alpha, and the name check below throws. Matching
                // is exact and case sensitive.
                if(teams.size()>1 || _teamName!=null)
                {
                    if(_teamName!=null)
                    {
                        for(Team t:teams)
                        {
                            if(t.getName().equals(_teamName))
                            {
                                currentTeam = t;
                                break;
                            }
                        }
                        // Detects a failed search: currentTeam carries the requested name only if
                        // the loop found it or the first team already had it.
                        if(!currentTeam.getName().equals(_teamName))
                            throw new ExState("Team " + _teamName + " not found for developer " + _username);
                    } 
                    else
                    {
                        IoCommands._logger.warn("Ambiguous Team found for " + 
                            _username + "; Suggest using the teamName parameter" +
                            " to specify team."); 
                    }
                }
                IoCommands._logger.info("using team: " + currentTeam.getName() + "...");
            }
            catch(AuthenticationException ae)
            {
                // Both library exceptions become ExState, with the library message kept in
                // brackets in the text.
                throw new ExState("Error encountered authenticating developer (" + ae.getMessage() + ")");
            }
            catch(ServiceException se)
            {
                throw new ExState("Error encountered during initialization (" + se.getMessage() + ")");
            }
        }
        
        protected void shutdown()
        {
            
            IoCommands._logger.info("shutting down Sencha.io...");
            // Stops the transport behind Io.messaging. Commands call this after their work; some
            // call it just before an early return instead of reaching their final call.
            io.sencha.Io.messaging.getTransport().stop();
        }
    }
    
    @Doc("Lists all the apps for this developer in Sencha.io")
    public class ListAppsCommand extends BaseIoCommand
    {
        /**
         * Lists every app of the chosen team. The method's own parameters are not read; the checks
         * use the fields, and a missing team name is allowed.
         */
        public void execute(  
            @Configures("username") String username,
            @Configures("password") String password,
            @Configures("teamName") String teamName
        ) throws Exception
        {
            // Both credentials are needed before init can authenticate.
            if((_username==null) || (_password==null)) 
            {   
              
                IoCommands._logger.info("Usage: sencha io list-apps <username> <password> <teamName>");
                IoCommands._logger.info("username: your Sencha.io username");
                IoCommands._logger.info("password: your Sencha.io password");
                IoCommands._logger.info("teamName: the Team name in which to create the app (optional)");
                
                // Throwing here stops execute before init, so nothing is sent to the service with
                // missing input.
                throw new ExState("Required Parameters Not Supplied");
            }
            
            init();
            
            // Apps come from currentTeam alone, so a developer in several teams sees only the
            // selected team's apps.
            List<App> apps = currentTeam.getApps();
            IoCommands._logger.info("Apps for developer " + developer.getUserName() + " in team " + currentTeam.getName());
            for(App app:apps) 
            {
                // Each line shows the app name, id, secret and a URL built from the app's short
                // id.
                IoCommands._logger.info("[ " + app.getName() + " ]" + " - appId: " + app.getId() + " appSecret: " + app.getSecret() + " url: http://" + app.getShortID() + ".senchafy.com");
            }
            
            shutdown();
        }
    }
    
    
    @Doc("Creates an app in Sencha.io")
    public class CreateAppCommand extends BaseIoCommand
    {   
        /**
         * Creates an app named _appName in the chosen team and prints its new id and secret. It
         * first checks that no app of that team already has exactly that name.
         */
        public void execute(                
            @Configures("appName") String appName, 
            @Configures("username") String username,
            @Configures("password") String password,
            @Configures("teamName") String teamName
        ) throws Exception
        {    
            // Same pattern as list-apps with the app name added; teamName stays optional.
            if((_appName==null) || (_username==null) || (_password==null)) 
            {
                IoCommands._logger.info(                
                 "Usage: sencha io create-app <appName> <username> <password> <teamName>");
                IoCommands._logger.info("appName: the name of your application.  Must be unique.");
                IoCommands._logger.info("username: your Sencha.io username");
                IoCommands._logger.info("password: your Sencha.io password");
                IoCommands._logger.info("teamName: the Team name in which to create the app (optional)");
                
                throw new ExState("Required Parameters Not Supplied");
            }

            init();
            
            try
            {
                HashMap<String, Object> params = new HashMap<String, Object>();
                // The request body holds only the name; the id and secret are read back from the
                // App that createApp returns.
                params.put("name", _appName);
                List<App> teamApps = currentTeam.getApps();
                // The duplicate check is exact and case sensitive. With an existing "Shop", a new
                // "shop" passes this loop and goes on to the service.
                for(App a:teamApps)
                {
                    if(a.getName().equals(_appName))
                    {
                        throw new ExState("appName " + _appName + " already exists for your team");
                    }
                }
                
                IoCommands._logger.info("creating app: " + _appName + "...\n");
                App newApp = currentTeam.createApp(params);
                
                IoCommands._logger.info("App created successfully!  Use the " + 
                    "following AppId and AppSecret in your application code.");
                IoCommands._logger.info("AppId: " + newApp.getId());
                IoCommands._logger.info("AppSecret: " + newApp.getSecret());
            }
            catch(AuthenticationException ae)
            {
                throw new ExState("Error encountered authenticating developer (" + ae.getMessage() + ")");
            }
            catch(ServiceException se)
            {
                // The service message is printed to standard output as well as being placed in the
                // ExState text.
                System.out.println("ServiceException : " + se.getMessage());
                throw new ExState("Error encountered creating app (" + se.getMessage() + ")");
            }
             
            shutdown();
        }
    }
    
    @Doc("Lists all the versions for this app in Sencha.io")
    public class ListVersionsCommand extends BaseIoCommand
    {
        /**
         * Prints the version tags of each team app whose name equals _appName. With no match, only
         * the init logs appear and no error is thrown. With two apps of the same name, both lists
         * are printed, each under its own heading.
         */
        public void execute(
            @Configures("appName") String appName, 
            @Configures("username") String username,
            @Configures("password") String password,
            @Configures("teamName") String teamName
        ) throws Exception
        {
            if((_appName==null) || (_username==null) || (_password==null)) 
            {
                IoCommands._logger.info(
                 "Usage: sencha io list-versions <appName> <username> <password> <teamName>");
                IoCommands._logger.info("appName: the name of your application.  Must be unique.");
                IoCommands._logger.info("username: your Sencha.io username");
                IoCommands._logger.info("password: your Sencha.io password");
                IoCommands._logger.info("teamName: the Team name in which to create the app (optional)");
                
                throw new ExState("Required Parameters Not Supplied");
            }
            
            init();
            
            try
            {
                List<App> teamApps = currentTeam.getApps();
                for(App a:teamApps)
                {
                    if(a.getName().equals(_appName)) 
                    {
                        List<Version> versions = a.getVersions();
                        IoCommands._logger.info("Versions of application [" + _appName + "]");
                        for(Version v:versions)
                        {
                            IoCommands._logger.info("[ " + v.getTag() + " ]");
                        }
                    }
                }
            }
            catch(ServiceException se)
            {
                // Here the ServiceException is wrapped whole rather than by its message alone.
                throw new ExState(se);
            }
            shutdown();
        }
    }
    
    @Doc("Creates a version of an app in Sencha.io")
    public class CreateVersionCommand extends BaseIoCommand
    {   
        /**
         * These three values are set only through the setters below and are passed unchanged to
         * createVersion.
         */
        private String _packagePath;
        private String _versionTag;
        private String _versionDescription;
        
        public CreateVersionCommand()
        {
            // The description starts empty rather than null. The null check in execute therefore
            // passes when no description is given, unless its setter is called with null.
            this._versionDescription="";
        }    
        
        @Doc("The path to the package to be used in a new application version.")
        public void setPackagePath(String packagePath)
        {
            this._packagePath=packagePath;
        }
        
        public String getPackagePath()
        {
            return this._packagePath;
        }
        
        @Doc("The version tag for this new application version")
        public void setVersionTag(String versionTag)
        {
            
            this._versionTag=versionTag;
        }
        
        public String getVersionTag()
        {
            return this._versionTag;
        }
        
        @Doc("The version description for this new application version")
        public void setVersionDescription(String versionDescription)
        {
            this._versionDescription=versionDescription;
        }
        
        public String getVersionDescription()
        {
            return this._versionDescription;
        }
        
        /**
         * Passes the package path, tag and description to createVersion on the first team app
         * named _appName.
         */
        public void execute(
            @Configures("appName") String appName, 
            @Configures("packagePath") String packagePath,
            @Configures("versionTag") String versionTag,
            @Configures("versionDescription") String versionDescription,
            @Configures("username") String username,
            @Configures("password") String password,
            @Configures("teamName") String teamName
        ) 
        {      
            // All six fields must be set; the description passes by default because of the
            // constructor.
            if((_appName==null) || (_username==null) || (_password==null) 
                || (_versionTag==null) || (_versionDescription==null) 
                || (_packagePath==null)) 
            {
                IoCommands._logger.info(
                 "Usage: sencha io create-version <appName> <packagePath>" + 
                 " <versionTag> <versionDescription> <username> <password> " +
                 "<teamName>");
                IoCommands._logger.info("appName: the name of your " +  
                    "application");
                IoCommands._logger.info("packagePath: local path to your " +  
                    "application package.");
                IoCommands._logger.info("versionTag: the version tag of this " +                    "application");
                IoCommands._logger.info("versionDescription: description of " +                    "this version");
                IoCommands._logger.info("username: your Sencha.io username");
                IoCommands._logger.info("password: your Sencha.io password");
                IoCommands._logger.info("teamName: the Team name in which to " +  
                    "create the app (optional)");
                
                throw new ExState("Required Parameters Not Supplied");
            }
            
            init();
            
            // The existence check runs after init, so the credentials and team are verified before
            // a missing package is reported. Only existence is tested, so a directory path also
            // passes.
            File packageFile = new File(_packagePath);
            if(!packageFile.exists())
            {
                throw new ExState("Package file not found : " + _packagePath);
            }    
            
            try
            {
                List<App> teamApps = currentTeam.getApps();
                // created carries the loop's outcome to the message below. The break means at most
                // one app gets the version even if names repeat.
                boolean created=false;
                for(App a:teamApps)
                {
                    if(a.getName().equals(_appName)) 
                    {
                        IoCommands._logger.info("creating application version...");
                        a.createVersion(_packagePath, _versionTag, _versionDescription);
                        created=true;
                        IoCommands._logger.info("Version created successfully!");
                        break;
                    }
                }
                
                if(!created)
                {
                    IoCommands._logger.info("No application named " + _appName + 
                    "found for this team.  No Version was created.");
                }
            }
            catch(ServiceException se)
            {
                System.out.println("ServiceException : " + se.getMessage());
                throw new ExState("Error encountered creating app (" + se.getMessage() + ")");
            }
            catch(Exception e)
            {
                // Any other exception, including one from createVersion, is rethrown as ExState
                // holding only its toString text.
                throw new ExState(e.toString());   
            }
            
            shutdown();
        }             
    }
    
    @Doc("Deploys a version of an application in Sencha.io")
    public class DeployCommand extends BaseIoCommand
    {
        private String _versionTag;
        
        @Doc("The version tag to deploy")
        public void setVersionTag(String versionTag)
        {
            this._versionTag=versionTag;
        }
        
        public String getVersionTag()
        {
            return this._versionTag;
        }
        
        /**
         * Finds the first team app named _appName, then its first version whose tag equals
         * _versionTag, and deploys that version. _versionTag is not among the null-checked fields;
         * a null tag equals no version tag, so that case ends at the version-not-found message.
         */
        public void execute(
            @Configures("appName") String appName, 
            @Configures("versionTag") String versionTag,
            @Configures("username") String username,
            @Configures("password") String password,
            @Configures("teamName") String teamName
        ) 
        {      
            if((_appName==null) || (_username==null) || (_password==null)) 
            {
                IoCommands._logger.info(
                 "Usage: sencha io deploy <appName>" +
                 " <versionTag> <username> <password> <teamName>");
                IoCommands._logger.info("appName: the name of your " +  
                    "application");
                IoCommands._logger.info("versionTag: the version tag of this " +                    "application");
                IoCommands._logger.info("username: your Sencha.io username");
                IoCommands._logger.info("password: your Sencha.io password");
                IoCommands._logger.info("teamName: the Team name in which to " +  
                    "deploy the app (optional)");
                
                throw new ExState("Required Parameters Not Supplied");
            }
            
            init();
            
            try
            {
                List<App> teamApps = currentTeam.getApps();
                // app stays null when no name matches, which leads to the app-not-found message at
                // the end.
                App app = null;
                for(App a:teamApps)
                {
                    if(a.getName().equals(_appName)) 
                    {
                        app = a;
                        break;
                    }
                }
                
                if(app!=null)
                {
                    List<Version> appVersions = app.getVersions();
                    for(Version v:appVersions)
                    {
                        if(v.getTag().equals(_versionTag))
                        {
                            IoCommands._logger.info("Deploying Version " + _versionTag + "...");
                            v.deploy();
                            IoCommands._logger.info("Successfully Deployed!");
                            // Each exit from the search calls shutdown itself before returning, so
                            // the final shutdown below runs only when no app matched.
                            shutdown();
                            return;
                        }
                    }
                    // Reached when the app exists but none of its versions has the tag; the method
                    // returns here instead of falling through to the app-not-found message.
                    IoCommands._logger.info("No version name " + _versionTag + 
                    "found for app " + _appName);
                    shutdown();
                    return;
                }
                
                IoCommands._logger.info("No application named " + _appName + 
                "found for this team.  No Version was created.");
            }
            catch(ServiceException se)
            {
                System.out.println("ServiceException : " + se.getMessage());
                throw new ExState("Error encountered creating app (" + se.getMessage() + ")");
            }
            catch(Exception e)
            {
                throw new ExState(e.toString());   
            }
            
            shutdown();
        }    
    }
    
    @Doc("Undeploys a version of an application in Sencha.io")
    public class UndeployCommand extends BaseIoCommand
    {
        private String _versionTag;
        
        @Doc("The version tag to undeploy")
        public void setVersionTag(String versionTag)
        {
            this._versionTag=versionTag;
        }
        
        public String getVersionTag()
        {
            return this._versionTag;
        }
        
        /**
         * Follows DeployCommand's execute step for step but calls undeploy on the matching
         * version; the same lookups, messages, early returns and optional tag apply.
         */
        public void execute(
            @Configures("appName") String appName, 
            @Configures("versionTag") String versionTag,
            @Configures("username") String username,
            @Configures("password") String password,
            @Configures("teamName") String teamName
        ) 
        {      
            if((_appName==null) || (_username==null) || (_password==null)) 
            {
                IoCommands._logger.info(
                 "Usage: sencha io undeploy <appName>" +
                 " <versionTag> <username> <password> <teamName>");
                IoCommands._logger.info("appName: the name of your " +  
                    "application");
                IoCommands._logger.info("versionTag: the version tag of this " +                    "application");
                IoCommands._logger.info("username: your Sencha.io username");
                IoCommands._logger.info("password: your Sencha.io password");
                IoCommands._logger.info("teamName: the Team name in which to " +  
                    "deploy the app (optional)");
                
                throw new ExState("Required Parameters Not Supplied");
            }
            
            init();
            
            try
            {
                List<App> teamApps = currentTeam.getApps();
                App app = null;
                for(App a:teamApps)
                {
                    if(a.getName().equals(_appName)) 
                    {
                        app = a;
                        break;
                    }
                }
                
                if(app!=null)
                {
                    List<Version> appVersions = app.getVersions();
                    for(Version v:appVersions)
                    {
                        if(v.getTag().equals(_versionTag))
                        {
                            IoCommands._logger.info("Undeploying Version " + _versionTag + "...");
                            v.undeploy();
                            IoCommands._logger.info("Successfully Undeployed!");
                            // As in deploy, every successful or not-found exit shuts down before
                            // returning.
                            shutdown();
                            return;
                        }
                    }
                    IoCommands._logger.info("No version name " + _versionTag + 
                    "found for app " + _appName);
                    shutdown();
                    return;
                }
                
                IoCommands._logger.info("No application named " + _appName + 
                "found for this team.  No Version was created.");
            }
            catch(ServiceException se)
            {
                System.out.println("ServiceException : " + se.getMessage());
                throw new ExState("Error encountered creating app (" + se.getMessage() + ")");
            }
            catch(Exception e)
            {
                throw new ExState(e.toString());   
            }
            
            shutdown();
        }    
    }
    
    @Doc("Sets the Auth Group associated with an app")
    public class AppSetGroupCommand extends BaseIoCommand
    {
        private String _groupName;
        
        @Doc("The Auth Group name to associate with this app")
        public void setGroupName(String groupName)
        {
            this._groupName=groupName;
        }
        
        public String getGroupName()
        {
            return this._groupName;
        }
        
        /**
         * Links a team auth group to a team app by updating the app with a map that holds the
         * group's id under "group". Both names are matched exactly.
         */
        public void execute(
            @Configures("appName") String appName, 
            @Configures("groupName") String groupName,
            @Configures("username") String username,
            @Configures("password") String password,
            @Configures("teamName") String teamName
        ) 
        {      
            if((_appName==null) || (_groupName==null) || (_username==null) || (_password==null)) 
            {
                IoCommands._logger.info(
                 "Usage: sencha io app-set-group <appName>" +
                 " <groupName> <username> <password> <teamName>");
                IoCommands._logger.info("appName: the name of your " +  
                    "application");
                IoCommands._logger.info("groupName: the name of your auth group");
                IoCommands._logger.info("username: your Sencha.io username");
                IoCommands._logger.info("password: your Sencha.io password");
                IoCommands._logger.info("teamName: the Team name in which to " +  
                    "deploy the app (optional)");
                
                throw new ExState("Required Parameters Not Supplied");
            }
            
            init();    
            
            try
            {
                List<App> teamApps = currentTeam.getApps();
                for(App a:teamApps)
                {
                    if(a.getName().equals(_appName))
                    {
                        //get team group
                        List<Group> groups = currentTeam.getGroups();
                        // The group list is fetched again for each app with the matching name. If
                        // the app matches but no group does, the outer loop keeps going and the
                        // method ends at the not-found message.
                        for(Group g:groups)
                        {
                            if(g.getName().equals(_groupName))
                            {
                                HashMap<String, Object> appGroup = new HashMap<String, Object>();
                                // The app is given the group's id, not its name.
                                appGroup.put("group",g.getId());
                                a.update(appGroup);
                                IoCommands._logger.info("Auth Group successfully set for app");
                                shutdown();
                                return;
                            }
                        }
                    }
                }
                // Reached both when no app has the name and when the app exists but the group does
                // not.
                IoCommands._logger.info("No application named " + _appName + 
                    "found for this team.  No Version was created.");
            }
            catch(ServiceException se)
            {
                System.out.println("ServiceException : " + se.getMessage());
                throw new ExState("Error encountered creating app (" + se.getMessage() + ")");
            }
            catch(Exception e)
            {
                throw new ExState(e.toString());   
            }
            
            shutdown();
        }    
    }
    
    @Doc("Creates an auth group in Sencha.io")
    public class CreateAuthGroupCommand extends BaseIoCommand
    {
        private String _groupName;
        
        @Doc("The Auth Group name to associate with this app")
        public void setGroupName(String groupName)
        {
            this._groupName=groupName;
        }
        
        public String getGroupName()
        {
            return this._groupName;
        }
        
        /**
         * Creates a group in the chosen team with the Sencha.io auth method switched on, and logs
         * the name the service returns.
         */
        public void execute(
            @Configures("groupName") String groupName, 
            @Configures("username") String username,
            @Configures("password") String password,
            @Configures("teamName") String teamName
        ) 
        {      
            if((_groupName==null) || (_username==null) || (_password==null)) 
            {
                IoCommands._logger.info(
                 "Usage: sencha io create-auth-group <groupName>" +
                 " <username> <password> <teamName>");
                IoCommands._logger.info("groupName: the name for your new group");
                IoCommands._logger.info("username: your Sencha.io username");
                IoCommands._logger.info("password: your Sencha.io password");
                IoCommands._logger.info("teamName: the team name to use <optional>");
                
                throw new ExState("Required Parameters Not Supplied");
            }
            
            init();    
            
            try
            {
                // The body built below is {name: groupName, authtype: "inside", auth: {sio:
                // {enabled: true}}}. "sio" is the same key that set-group-auth writes for the
                // senchaio method.
                HashMap<String, Object> params = new HashMap<String, Object>();
                HashMap<String, Object> auth = new HashMap<String, Object>();
                HashMap<String, Object> sioAuth = new HashMap<String, Object>();
                params.put("name",_groupName);
                params.put("authtype","inside");
                sioAuth.put("enabled",Boolean.TRUE);
                auth.put("sio",sioAuth);
                params.put("auth", auth);
                Group newGroup = currentTeam.createGroup(params);
                IoCommands._logger.info("Created Auth. Group : " + newGroup.getName());
            }
            catch(ServiceException se)
            {
                System.out.println("ServiceException : " + se.getMessage());
                throw new ExState("Error encountered creating app (" + se.getMessage() + ")");
            }
            catch(Exception e)
            {
                throw new ExState(e.toString());   
            }
            
            shutdown();
        }    
    }
    
    @Doc("Sets an Auth Group's authentication mechanism")
    public class SetGroupAuthCommand extends BaseIoCommand
    {
        private String _groupName;
        private String _authMethod;
        /**
         * Defaults to false, so a run without the enabled option turns the chosen method off.
         */
        private boolean _enabled;
        private String _key;
        private String _secret;
        
        @Doc("The group name to set")
        public void setGroupName(String groupName)
        {
            this._groupName=groupName;
        }
        
        public String getGroupName()
        {
            return this._groupName;
        }
        
        @Doc("The auth method to set")
        public void setAuthMethod(String authMethod)
        {
            this._authMethod=authMethod;
        }
        
        public String getAuthMethod()
        {
            return this._authMethod;
        }
        
        @Doc("true/false, to enable the auth method")
        public void setEnabled(String enabled)
        {
            // Any casing of "true" gives true; every other text, such as "yes" or "1", gives
            // false.
            this._enabled=enabled.toLowerCase().equals("true");
        }
        
        public String getEnabled()
        {
            // Returns the text "True" or "False" rather than a boolean.
            return this._enabled ? "True" : "False";
        }
        
        @Doc("key for twitter/facebook auth")
        public void setKey(String key)
        {
            this._key=key;
        }
        
        public String getKey()
        {
            return this._key;
        }
        
        @Doc("secret for twitter/facebook auth")
        public void setSecret(String secret)
        {
            this._secret=secret;
        }
        
        public String getSecret()
        {
            return this._secret;
        }
        
        /**
         * Replaces one auth method's settings inside a team group's current auth configuration,
         * then sends the whole configuration back with update. It takes no teamName parameter, but
         * init still reads the _teamName field.
         */
        public void execute(
            @Configures("groupName") String groupName, 
            @Configures("authMethod") String authMethod,
            @Configures("enabled") String enabled,
            @Configures("username") String username,
            @Configures("password") String password,
            @Configures("key") String key,
            @Configures("secret") String secret
        ) 
        {      
            // enabled, key and secret are optional here; enabled falls back to false.
            if((_groupName==null) || (_authMethod==null) || (_username==null) || (_password==null)) 
            {
                IoCommands._logger.info(
                 "Usage: sencha io set-group-auth <groupName>" +
                 " <authMethod> <enabled> <username> <password> <key> <secret>");
                IoCommands._logger.info("groupName: the name of the group to be edited");
                IoCommands._logger.info("authMethod: one of 'senchaio', 'facebook' or 'twitter'");
                IoCommands._logger.info("enabled: true or false, whether to turn this auth method on or off");
                IoCommands._logger.info("username: your Sencha.io username");
                IoCommands._logger.info("password: your Sencha.io password");
                IoCommands._logger.info("key: the key for 3rd party authMethods facebook and twitter (optional)");
                IoCommands._logger.info("secret: the secret for 3rd party authMethods facebook and twitter (optional)");
                
                throw new ExState("Required Parameters Not Supplied");
            }
            
            // The method name is checked before init, so a wrong value fails without contacting
            // the service. Matching is exact, so "Twitter" is refused.
            if(!_authMethod.equals("senchaio") && !_authMethod.equals("facebook") && !_authMethod.equals("twitter"))
            {
                IoCommands._logger.info("authMethod must be senchaio, facebook or twitter");
                throw new ExState("Invalid value for authMethod");
            }
            
            init();    
            
            try
            {
                List<Group> groups = currentTeam.getGroups();
                for(Group g:groups)
                {
                    if(g.getName().equals(_groupName))
                    {
                        HashMap<String, Object> groupData = new HashMap<String, Object>();
                        // Starting from the group's current map means the entries for the other
                        // methods are sent back as fetched; only the chosen method's entry is
                        // replaced.
                        Map<String, Object> auth = g.getAuthConfiguration();
                        HashMap<String, Object> methodAuth = new HashMap<String, Object>();
                        // Method names map to keys: senchaio to "sio", facebook to "fb" with appId
                        // and appSecret, and twitter to "twitter" with consumerKey and
                        // consumerSecret. Example: facebook with enabled true sets auth.fb to
                        // {enabled: true, appId: key, appSecret: secret}.
                        if(_authMethod.equals("senchaio"))
                        {
                            methodAuth.put("enabled",new Boolean(_enabled));
                            auth.put("sio",methodAuth);
                        }
                        else if(_authMethod.equals("facebook"))
                        {
                            methodAuth.put("enabled",new Boolean(_enabled));
                            // key and secret here are execute's parameters, not the _key and
                            // _secret fields.
                            methodAuth.put("appId",key);
                            methodAuth.put("appSecret",secret);
                            auth.put("fb",methodAuth);
                        }
                        else if(_authMethod.equals("twitter"))
                        {
                            methodAuth.put("enabled",new Boolean(_enabled));
                            methodAuth.put("consumerKey",key);
                            methodAuth.put("consumerSecret",secret);
                            auth.put("twitter",methodAuth);
                        }
                        // The update body holds only the auth map, under "auth".
                        groupData.put("auth",auth);
                        g.update(groupData);
                        IoCommands._logger.info("Auth Group successfully updated");
                        shutdown();
                        return;
                    }
                }
                // Reached when no group of the team has the requested name.
                IoCommands._logger.info("No application named " + _appName + 
                    "found for this team.  No Version was created.");
            }
            catch(ServiceException se)
            {
                System.out.println("ServiceException : " + se.getMessage());
                throw new ExState("Error encountered creating app (" + se.getMessage() + ")");
            }
            catch(Exception e)
            {
                throw new ExState(e.toString());   
            }
            
            shutdown();
        }    
    }
    
    @Doc("Lists Authentication Groups for a Developer")
    public class ListGroupsCommand extends BaseIoCommand
    {
        /**
         * Prints the name of each group of the chosen team. Only username and password are taken
         * as parameters; team selection in init still uses whatever _teamName holds, or else the
         * first team.
         */
        public void execute(
            @Configures("username") String username,
            @Configures("password") String password
        ) 
        {      
            if((_username==null) || (_password==null)) 
            {
                IoCommands._logger.info(
                 "Usage: sencha io list-groups" +
                 " <username> <password>");
                IoCommands._logger.info("username: your Sencha.io username");
                IoCommands._logger.info("password: your Sencha.io password");
                
                throw new ExState("Required Parameters Not Supplied");
            }
            
            init();    
            
            try
            {
                List<Group> groups = currentTeam.getGroups();
                for(Group g:groups)
                {
                    IoCommands._logger.info("Group: [ " + g.getName() + " ]");
                }
                // Here shutdown sits inside the try, so it runs only after every name is printed.
                shutdown();
            }
            catch(ServiceException se)
            {
                System.out.println("ServiceException : " + se.getMessage());
                throw new ExState("Error encountered creating app (" + se.getMessage() + ")");
            }
            catch(Exception e)
            {
                throw new ExState(e.toString());   
            }
        }    
    }
    
    /**
     * Each create method returns a new inner command bound to this IoCommands instance. Its option
     * fields and its developer and currentTeam state therefore start unset on every returned
     * object.
     */
    public ListAppsCommand createListApps()
    {
        return new ListAppsCommand();
    }
    
    public CreateAppCommand createCreateApp()
    {
        return new CreateAppCommand();
    }
    
    public ListVersionsCommand createListVersions()
    {
        return new ListVersionsCommand();
    }
    
    public CreateVersionCommand createCreateVersion()
    {
        return new CreateVersionCommand();
    }
    
    public DeployCommand createDeploy()
    {
        return new DeployCommand();
    }
    
    public UndeployCommand createUndeploy()
    {
        return new UndeployCommand();
    }
    
    public AppSetGroupCommand createAppSetGroup()
    {
        return new AppSetGroupCommand();
    }
    
    public CreateAuthGroupCommand createCreateAuthGroup()
    {
        return new CreateAuthGroupCommand();
    }
    
    public SetGroupAuthCommand createSetGroupAuth()
    {
        return new SetGroupAuthCommand();
    }
    
    public ListGroupsCommand createListGroups()
    {
        return new ListGroupsCommand();
    }
}
