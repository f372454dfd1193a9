// Stand-in for the AI framework's checkpoint serializer contract (kd.ai.nova); the stand-in serialises nothing itself.
package kd.ai.nova.graph.serializer.std;
import java.io.*;
public interface NullableObjectSerializer<T> {
  void write(T object, ObjectOutput out) throws IOException;
  T read(ObjectInput in) throws IOException, ClassNotFoundException;
}
