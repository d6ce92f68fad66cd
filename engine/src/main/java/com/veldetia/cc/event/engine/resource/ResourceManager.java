/*
 * Keeps one Producer per distinct set of connection properties and records which Consumer uses
 * which Producer, all through a static singleton whose methods are synchronized. mapResource binds
 * a consumer to the producer for its properties, creating that producer on first use, or unbinds
 * it when given null. A producer left with no consumer is queued, and freeUnusedResources later
 * stops each queued producer and removes it from the properties lookup.
 */
package com.veldetia.cc.event.engine.resource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ResourceManager {

    private static ResourceManager singleton = new ResourceManager();
	
    private Map<Properties, Producer> resources = new HashMap<Properties, Producer>();//keeps collection of existing bindings
	
    private Map<Consumer, Producer> assignments = new HashMap<Consumer, Producer>();
	
    private Set<Producer> unusedProducers = new HashSet<Producer>();//collection of candidate producers for removal
	

	private synchronized Producer getProducer(Properties connectionParameters) {
        Producer producer = resources.get(connectionParameters);
        if (producer == null) {
            // A socket.port key makes a threaded producer that accepts connections on that port; a
            // file.absolutePath key makes a non-running producer around one file writer. If both
            // keys are present the file producer is the one kept, and if neither is, null is
            // stored under these properties.
            if (connectionParameters.containsKey("socket.port")) {
                String port = connectionParameters.getProperty("socket.port");
                producer = new Producer<>(new SocketResourceFactory(Integer.parseInt(port)), connectionParameters, true);
            }
            if (connectionParameters.containsKey("file.absolutePath")) {
                String absolutePath = connectionParameters.getProperty("file.absolutePath");
                producer = new Producer<>(new FileWriterResourceFactory(absolutePath), connectionParameters, false);
            }

            resources.put(connectionParameters, producer);
        }
		return producer;
	}

	@SuppressWarnings("unchecked")
	private synchronized void assign(Consumer consumer, Properties connectionParameters) {
        Producer freedResource = assignments.get(consumer);
        if (connectionParameters == null) {
            assignments.put(consumer, null);
        } else {
		    Producer producer = getProducer(connectionParameters);
	        if (producer != null) {
		        producer.setConsumer(consumer);
	            assignments.put(consumer, producer);
	            unusedProducers.remove(producer);
	    	}
        }
		// The previous producer is queued for stopping only if no other consumer still maps to it.
		if (freedResource != null && !assignments.containsValue(freedResource)) {
			unusedProducers.add(freedResource);
		}		
	}
	
	private synchronized void stopUnusedProducers() {
		Iterator<Producer> producers = unusedProducers.iterator();
		while (producers.hasNext()) {
			Producer producer = producers.next();
            if (producer != null) {
                producer.stop();
            }
			producers.remove();
			// Reverse lookup: find the properties key whose value is this same producer instance,
			// compared by identity.
			Properties producerProperties = null;
			Iterator<Properties> properties = resources.keySet().iterator();
			while (properties.hasNext() && producerProperties == null) {
				Properties p = properties.next();
				if (resources.get(p) == producer) {
					producerProperties = p;
				}
			}
			if (producerProperties != null) {
			    resources.remove(producerProperties);
			}
		}
	}
	
	public static void mapResource(Consumer consumer, Properties connectionParameters) {
		singleton.assign(consumer, connectionParameters);
	}
	
	public static void freeUnusedResources() {
		singleton.stopUnusedProducers();
	}
	
}
