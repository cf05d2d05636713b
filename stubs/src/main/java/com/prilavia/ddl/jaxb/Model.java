// Stand-in for the maker's runtime (ddl): the JAXB model of a system's config.xml and of the .xcs an XVM reads.
package com.prilavia.ddl.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A system's configuration:
 * <pre>
 * &lt;model&gt;
 *   &lt;servers&gt;
 *     &lt;server name="xvm1"&gt;
 *       &lt;apps&gt;
 *         &lt;app name="app1" mainClass="com.acme.App1"&gt;
 *           &lt;bus name="bus1"&gt;&lt;channel name="orders"/&gt;&lt;/bus&gt;
 *           &lt;flow id="1"/&gt;
 *         &lt;/app&gt;
 *       &lt;/apps&gt;
 *     &lt;/server&gt;
 *   &lt;/servers&gt;
 * &lt;/model&gt;
 * </pre>
 */
@XmlRootElement(name = "model")
@XmlAccessorType(XmlAccessType.FIELD)
public class Model
{
    @XmlElement(required = true)
    protected Servers servers;

    public Servers getServers()
    {
        if (servers == null) servers = new Servers();
        return servers;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Servers
    {
        protected List<Server> server;

        public List<Server> getServer()
        {
            if (server == null) server = new ArrayList<Server>();
            return server;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Server
        {
            @XmlAttribute(required = true)
            protected String name;
            protected Apps apps;

            public String getName()
            {
                return name;
            }

            public Apps getApps()
            {
                if (apps == null) apps = new Apps();
                return apps;
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            public static class Apps
            {
                protected List<App> app;

                public List<App> getApp()
                {
                    if (app == null) app = new ArrayList<App>();
                    return app;
                }

                @XmlAccessorType(XmlAccessType.FIELD)
                public static class App
                {
                    @XmlAttribute(required = true)
                    protected String name;
                    @XmlAttribute
                    protected String mainClass;
                    protected List<Bus> bus;
                    protected List<Flow> flow;

                    public String getName()
                    {
                        return name;
                    }

                    public String getMainClass()
                    {
                        return mainClass;
                    }

                    public List<Bus> getBus()
                    {
                        if (bus == null) bus = new ArrayList<Bus>();
                        return bus;
                    }

                    public List<Flow> getFlow()
                    {
                        if (flow == null) flow = new ArrayList<Flow>();
                        return flow;
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    public static class Bus
                    {
                        @XmlAttribute(required = true)
                        protected String name;
                        protected List<Channel> channel;

                        public String getName()
                        {
                            return name;
                        }

                        public List<Channel> getChannel()
                        {
                            if (channel == null) channel = new ArrayList<Channel>();
                            return channel;
                        }

                        @XmlAccessorType(XmlAccessType.FIELD)
                        public static class Channel
                        {
                            @XmlAttribute(required = true)
                            protected String name;

                            public String getName()
                            {
                                return name;
                            }
                        }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    public static class Flow
                    {
                        @XmlAttribute(required = true)
                        protected int id;

                        public int getId()
                        {
                            return id;
                        }
                    }
                }
            }
        }
    }
}
