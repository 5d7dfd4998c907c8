// Stand-in for the graph engine's checkpoint codec contract; the engine itself is not in this repository.
package com.veldemex.bloge.core.checkpoint;

public interface CheckpointCodec {
    String serialize(Object value);

    Object deserialize(String data);

    <T> T deserialize(String data, Class<T> type);
}
