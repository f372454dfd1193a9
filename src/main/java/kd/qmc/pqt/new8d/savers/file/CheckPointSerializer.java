/*
 * Implements the NullableObjectSerializer contract for Checkpoint values, but write puts nothing
 * on the stream and read always returns null without consuming any input.
 */
package kd.qmc.pqt.new8d.savers.file;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import kd.ai.nova.graph.checkpoint.Checkpoint;
import kd.ai.nova.graph.serializer.std.NullableObjectSerializer;

@Deprecated
public class CheckPointSerializer implements NullableObjectSerializer<Checkpoint> {

    @Override
    public void write(Checkpoint object, ObjectOutput out) throws IOException {

    }

    @Override
    public Checkpoint read(ObjectInput in) throws IOException, ClassNotFoundException {
        return null;
    }
}
