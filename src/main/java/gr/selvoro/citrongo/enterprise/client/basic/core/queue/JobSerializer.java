/*
 * Reads and writes job wrappers as JSON objects with a "className" string and an "instance"
 * object. On reading, the class is loaded by name and the instance is deserialized as that
 * concrete type, so subclass fields are restored rather than dropped to the base Job type.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.queue;

import com.selvoro.jobqueue.Job;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import timber.log.Timber;

public class JobSerializer
	implements JsonSerializer<JobWrapper>, JsonDeserializer<JobWrapper> {

    private static final String CLASS_NAME_ELEMENT = "className";
    private static final String INSTANCE_ELEMENT = "instance";

    @Override
    public JobWrapper deserialize(
        JsonElement json,
        Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
		JsonObject jsonObject = json.getAsJsonObject();
		// A missing className makes getAsString throw. A non-primitive value fails the cast.
		JsonPrimitive prim = (JsonPrimitive) jsonObject.get(CLASS_NAME_ELEMENT);
		String className = prim.getAsString();
		Class<?> klass = null;
		try {
			// A class that can no longer be loaded, for example after a rename, makes the stored
			// entry unreadable and raises JsonParseException.
			klass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			Timber.e(e, "Caught exception");
			throw new JsonParseException(e.getMessage());
		}
		// Deserialize the contents of the instance field
		return new JobWrapper((Job) context.deserialize(jsonObject.get(INSTANCE_ELEMENT), klass));
    }

    @Override
    public JsonElement serialize(JobWrapper src,
                                 Type typeOfSrc,
                                 JsonSerializationContext context) {
		JsonObject wrapper = new JsonObject();
		wrapper.addProperty(CLASS_NAME_ELEMENT, src.getClassName());
		// Gson serializes the instance using its runtime type, so subclass fields are written.
		wrapper.add(INSTANCE_ELEMENT, context.serialize(src.getJobInstance()));
		return wrapper;
    }
}
