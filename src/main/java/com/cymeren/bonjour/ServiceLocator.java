/*
 * Finds servers that advertise the "_mobileremote._tcp.local." service over multicast DNS.
 * findCymeRenServers creates the shared static JmDNS on first use and turns each service it finds
 * into a ServerDescriptor. It keeps the resulting list for getServiceDescriptors. destroyJMDNS
 * closes the JmDNS, so the next lookup creates a fresh one.
 */
package com.cymeren.bonjour;

import com.cymeren.Container;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class ServiceLocator {

	public static final String BONJOUR_SERVICE_NAME = "_mobileremote._tcp.local.";
	private List<ServerDescriptor> serviceDescriptors;
	static JmDNS jmdns = null;
	
	public ServiceLocator() {
		
	}
	
	/**
	 * jmdns is static and shared. Clearing it makes the next findCymeRenServers call create a
	 * new instance.
	 */
	public synchronized void destroyJMDNS() throws IOException {
		System.out.println("destroyJMDNS");
		if (jmdns != null) {
			jmdns.close();
			jmdns = null;
		}
		System.out.println("destroyJMDNS end");
	}
	
	public synchronized void createJMDNS() throws IOException {
		System.out.println("createJMDNS");
		
		// The comm service's multicast lock is taken before JmDNS is created.
		Container.instance().getCommService().acquireMulticastLock();
		
		jmdns = JmDNS.create();
		
		System.out.println("jmdns = " + jmdns);
	}
	
	public synchronized List<ServerDescriptor> findCymeRenServers() throws ServiceLocationException {
		List<ServerDescriptor> results = new ArrayList<ServerDescriptor>();
		ServiceInfo[] infos = null;
		try {
			
			if (jmdns == null) {
				createJMDNS();
			}
			if (jmdns != null) {
				// JmDNS.list queries the network and waits for answers, so this call can block.
				infos = jmdns.list(BONJOUR_SERVICE_NAME);			
				System.out.println("Servers found: " + infos.length);
				
				for (int i = 0; i < infos.length; i++) {
					ServiceInfo info = infos[i];					
					ServerDescriptor serverDescriptor =  new ServerDescriptor(info.getName(), info.getInetAddress().toString().substring(1),info.getPort());
					results.add(serverDescriptor);
				}
			}
			else {
				System.out.println("WARNING -- JMDNS is null!!!");
			}
			
		} catch (IOException e) {
			if (e.getMessage() != null){
				System.out.println(e.getMessage());
			}
			e.printStackTrace();
			// An IOException from creating JmDNS or from the lookup skips the assignment below, so
			// the previously stored list is kept.
			throw new ServiceLocationException();
		} 	
		this.serviceDescriptors = results;
		return this.serviceDescriptors;
		
		
	}

	public List<ServerDescriptor> getServiceDescriptors() {
		return serviceDescriptors;
	}

	public void setServiceDescriptors(List<ServerDescriptor> serviceDescriptors) {
		this.serviceDescriptors = serviceDescriptors;
	}
	
	
}
