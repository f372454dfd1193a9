package kd.ai.nova.graph.serializer.std;
import java.io.*;
public interface NullableObjectSerializer<T> {
  void write(T object, ObjectOutput out) throws IOException;
  T read(ObjectInput in) throws IOException, ClassNotFoundException;
}
