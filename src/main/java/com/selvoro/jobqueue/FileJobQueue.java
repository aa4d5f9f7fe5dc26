/*
 * Keeps a queue of jobs in a text file, one serialized job per line, with the head on the first
 * line, plus an in-memory copy of that list. Each operation loads the cached list from the file on
 * first use through list(), changes the cache, rewrites the whole file through write(), and only
 * then tells the listener. The adapter turns each line into a job and back. Every public method
 * holds both this instance's monitor and the File's monitor, so calls on one queue run one at a
 * time.
 */
package com.selvoro.jobqueue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class FileJobQueue<T extends Job> implements JobQueue<T> {
    private final File file;
    private final JobAdapter<T> adapter;
    private Listener<T> listener;
    /**
     * Cached queue contents: null until the first operation loads it from the file, then the one
     * copy that every later change edits and writes back.
     */
    private List<T> list;

    /**
     * Only makes sure the file exists; nothing is read until the first queue operation.
     */
    public FileJobQueue(File file, JobAdapter<T> adapter) throws IOException {
        this.file = file;
        this.adapter = adapter;

        // Initialize file.
        initialize(file);
    }

    /**
     * Creates any missing parent directories and an empty file, so that later reads of the file
     * find something to open.
     */
    private void initialize(File file) throws IOException {
        if (!file.exists()) {
            // Also create the directories if necessary.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                throw new IOException("Could not initialize file.");
            }
        }
    }

    @Override
    public synchronized int size() {
        int count = 0;
        synchronized (file) {
            if (list == null) {
                list = list();
            }
            if (list != null) {
                count = list.size();
            }
        }
        return count;
    }

    @Override
    public synchronized void add(T entry) {
        synchronized (file) {
            try {
                if (list == null) {
                    list = list();
                }
                if (list == null) {
                    list = new ArrayList<T>();
                }
                list.add(entry);
                write(list);

                if (listener != null) {
                    listener.onAdd(this, entry);
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed to add entry.", e);
            }
        }
    }

    @Override
    public synchronized T peek() {
        synchronized (file) {
            try {
                if (list == null) {
                    list = list();
                }
                if (list != null) {
                    if (list.size() == 0) {
                        return null;
                    }
                    return list.get(0);
                } else {
                    throw new IOException("Null list.");
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed to peek.", e);
            }
        }
    }

    @Override
    public synchronized void remove() {
        synchronized (file) {
            try {
                if (list == null) {
                    list = list();
                }
                if (list != null) {
                    list.remove(0);
                    write(list);
                } else {
                    throw new IOException("Null list.");
                }
                if (listener != null) {
                    listener.onRemove(this);
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed to remove.", e);
            }
        }
    }

    @Override
    public synchronized void remove(T entry) {
        synchronized (file) {
            try {
                if (list == null) {
                    list = list();
                }
                if (list != null) {
                    boolean found = false;
                    Iterator<T> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        T element = iterator.next();
                        if (entry.getId().equals(element.getId())) {
                            iterator.remove();
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        return;
                    }
                    write(list);
                } else {
                    throw new IOException("Null list.");
                }
                if (listener != null) {
                    listener.onRemove(this);
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed to remove entry.", e);
            }
        }
    }

    /**
     * Rotates the head to the tail, for example [a, b, c] becomes [b, c, a], and persists it; an
     * empty queue is left as is, and no listener is called.
     */
    public synchronized void skip() {
        synchronized (file) {
            try {
                if (list == null) {
                    list = list();
                }
                if (list != null) {
                    // Move first to last.
                    if (list.size() != 0) {
                        T job = list.remove(0);
                        list.add(job);
                        write(list);
                    }
                } else {
                    throw new IOException("Null list.");
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed to skip.", e);
            }
        }
    }

    /**
     * Rewrites the file from the cache, which persists changes made to job objects returned by
     * peek or getJob, since those are the cached instances; if the cache was never loaded, nothing
     * is written.
     */
    public synchronized void update() {
        synchronized (file) {
            try {
                if (list != null) {
                    write(list);
                }
            } catch (IOException e) {
                throw new RuntimeException("Unable to update.", e);
            }
        }
    }

    @Override
    public synchronized List<T> list() {
        synchronized (file) {
            try {
                List<T> list = new ArrayList<T>();
                BufferedSource source = Okio.buffer(Okio.source(file));
                try {
                    String line;
                    T entry;
                    while ((line = source.readUtf8Line()) != null) {
                        entry = adapter.deserialize(line);
                        list.add(entry);
                    }
                    return list;
                } finally {
                    source.close();
                }
            } catch (IOException e) {
                throw new RuntimeException("Unable to iterate over file contents.", e);
            }
        }
    }

    @Override
    public synchronized void setListener(Listener<T> listener) {
        if (listener != null) {
            try {
                if (list == null) {
                    list = list();
                }
                if (list != null) {
                    for (T item : list) {
                        listener.onAdd(this, item);
                    }
                } else {
                    throw new IOException("Null list.");
                }
            } catch (IOException e) {
                throw new RuntimeException("Unable to set listener.", e);
            }
        }
        this.listener = listener;
    }

    /**
     * Scans the cache in order for the first job with a matching id and returns it, or null if
     * none matches; any exception, including a null jobhash, is rethrown wrapped.
     */
    public synchronized T getJob(String jobhash) {
        synchronized (file) {
            T job = null;
            try {
                if (list == null) {
                    list = list();
                }
                if (list != null) {
                    for (T item : list) {
                        if (jobhash.equals(item.getId())) {
                            job = item;
                            break;
                        }
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                throw new RuntimeException("Unable to get specific job.", e);
            }
            return job;
        }
    }

    // Write a list of entries to the file.
    private synchronized void write(List<T> list) throws IOException {
        BufferedSink sink = Okio.buffer(Okio.sink(file));
        try {
            String data;
            for (T entry : list) {
                data = adapter.serialize(entry);
                sink.writeUtf8(data + "\r\n");
            }
        } finally {
            sink.close();
        }
    }

}
