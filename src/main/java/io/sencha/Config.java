/*
 * Holds connection and logging settings: transport type, app credentials, API and content-server
 * URLs, device identity, and which log levels are enabled. The constructor fills null URLs with
 * fixed defaults and turns the log-level string into a LogLevelSetting. Setters called afterwards
 * replace values exactly as given, with no defaulting.
 */
package io.sencha;

import java.util.ArrayList;
import java.util.List;

public class Config
{
    private TransportType _transportType;
    private String _appId;
    private String _appSecret;
    private String _url;
    private String _csUrl;
    private Config.LogLevelSetting _logLevel;
    private String _deviceId;
    private String _deviceSid;

    public static enum TransportType
    {
        Polling, Websocket
    }

    public static enum LogLevel
    {
        DEBUG, INFO, WARN, ERROR;

        /**
         * Matching is exact and case-sensitive; LogLevelSetting upper-cases and trims before
         * calling. Any other code throws a RuntimeException.
         */
        public static LogLevel getByCode(String code)
        {
            if (code.equals("DEBUG"))
            {
                return DEBUG;
            }
            else if (code.equals("INFO"))
            {
                return INFO;
            }
            else if (code.equals("WARN"))
            {
                return WARN;
            }
            else if (code.equals("ERROR"))
            {
                return ERROR;
            }
            else
            {
                throw new RuntimeException("Illegal LogLevel Code : (" + code + ")");
            }
        }
    }

    /**
     * Enabled levels form an explicit set, not a threshold: "WARN" enables only WARN, not ERROR.
     */
    public static class LogLevelSetting
    {
        private List<Config.LogLevel> _setting;

        public LogLevelSetting(String logConfig)
        {
            _setting = new ArrayList<Config.LogLevel>();
            // Null or empty input leaves the list empty, so logAtLevel returns false for every
            // level.
            if (logConfig != null && !logConfig.equals(""))
            {
                // For "debug, Warn", each part becomes "DEBUG" and "WARN". A trailing comma is
                // dropped by split, but "DEBUG,,WARN" yields an empty part, and getByCode throws
                // on it.
                String[] substrings = logConfig.split(",");
                for (String s : substrings)
                {
                    _setting.add(Config.LogLevel.getByCode(s.toUpperCase().trim()));
                }
            }
        }

        public boolean logAtLevel(Config.LogLevel ll)
        {
            return _setting.contains(ll);
        }
    }

    public Config(TransportType transportType, String appId, String appSecret, String url, String csUrl, String logLevel, String deviceId, String deviceSid)
    {
        this.setTransportType(transportType);
        this._appId = appId;
        this.setAppSecret(appSecret);
        // Only null triggers the default; an empty string is kept as given.
        if (url != null)
        {
            this._url = url;
        }
        else
        {
            this._url = "http://api.sencha.io";
        }
        if (csUrl != null)
        {
            this.setCsUrl(csUrl);
        }
        else
        {
            this.setCsUrl("http://cs.sencha.io");
        }

        this.setDeviceId(deviceId);
        this.setDeviceSid(deviceSid);
        // Parsing happens here, so an unknown log code makes the constructor throw.
        this.setLogLevel(logLevel);
    }

    public TransportType getTransportType()
    {
        return _transportType;
    }

    public void setTransportType(TransportType transportType)
    {
        this._transportType = transportType;
    }

    public String getUrl()
    {
        return _url;
    }

    public void setUrl(String url)
    {
        this._url = url;
    }

    public String getAppId()
    {
        return _appId;
    }

    public void setAppId(String appId)
    {
        this._appId = appId;
    }

    public String getAppSecret()
    {
        return _appSecret;
    }

    public void setAppSecret(String appSecret)
    {
        this._appSecret = appSecret;
    }

    public String getCsUrl()
    {
        return _csUrl;
    }

    public void setCsUrl(String csUrl)
    {
        this._csUrl = csUrl;
    }

    public LogLevelSetting getLogLevel()
    {
        return _logLevel;
    }

    /**
     * Replaces the whole setting; levels from the previous string are not kept.
     */
    public void setLogLevel(String logLevel)
    {
        this._logLevel = new Config.LogLevelSetting(logLevel);
    }

    public String getDeviceId()
    {
        return _deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this._deviceId = deviceId;
    }

    public String getDeviceSid()
    {
        return _deviceSid;
    }

    public void setDeviceSid(String deviceSid)
    {
        this._deviceSid = deviceSid;
    }
}
