/* Stand-in for the embedded-browser library: event subscriptions and registered callbacks of engine, browser, navigation and downloads. */
package com.teamdev.jxbrowser.event;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Observable {
	private final Map<Class<?>, List<Consumer<?>>> observers = new ConcurrentHashMap<>();
	private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();

	public <E> void on(Class<E> eventClass, Consumer<E> observer) {
		observers.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>()).add(observer);
	}

	@SuppressWarnings("unchecked")
	public void fire(Object event) {
		for (Consumer<?> o : observers.getOrDefault(event.getClass(), List.of())) {
			((Consumer<Object>) o).accept(event);
		}
	}

	public <C> void set(Class<C> callbackClass, C callback) {
		callbacks.put(callbackClass, callback);
	}

	public <C> Optional<C> callback(Class<C> callbackClass) {
		return Optional.ofNullable(callbackClass.cast(callbacks.get(callbackClass)));
	}
}
