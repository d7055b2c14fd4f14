package melvavik.utils;

import java.nio.ByteBuffer;
import java.util.BitSet;

/**
 * Реализация битового потока данных для упрощения работы с массивами данных, у
 * которых размерность значений занимает меньше одного байта.<br>
 * Данный вариант потока построен на основе класса {@link BitSet} с
 * сохранением его свойств (индексация байтов слева на право).
 */
public class BitStream {
	private BitSet _bitSet;
	private int _bitIndex;
	/**
	 * Число бит данных: заданных при создании или записанных.
	 */
	private int _length;

	/**
	 * Создание пустого битового потока.
	 */
	public BitStream() {
		_bitSet = new BitSet();
	}

	/**
	 * Создание потока бит заданного размера, где <b>size</b> — задаваемый
	 * размер битового потока.<br>
	 * Данный конструктор позволяет автоматически сконвертировать поток байтов в
	 * данный класс.
	 */
	public BitStream(byte[] bytes, int offset, int size) {
		_bitSet = BitUtils.fromByteArray(bytes, offset, size);
		_length = size * 8;
	}

	public BitStream(byte firstByte) {
		this(new byte[] { firstByte }, 0, 1);
	}

	public BitStream(short firstShort) {
		this(ByteBuffer.allocate(2).putShort(firstShort).array(), 0, 2);
	}

	public BitStream(int firstInt) {
		this(ByteBuffer.allocate(4).putInt(firstInt).array(), 0, 4);
	}

	public BitStream(long firstLong) {
		this(ByteBuffer.allocate(8).putLong(firstLong).array(), 0, 8);
	}

	public int read(int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			value = value << 1;
			value |= get();
		}
		return value;
	}

	public void write(int val, int count) {
		for (int i = 0; i < count; i++)
			set(((1 << (count - 1 - i)) & val) != 0);
	}

	public int get() {
		return _bitSet.get(_bitIndex++) ? 1 : 0;
	}

	public void set(boolean value) {
		set(value ? 1 : 0);
	}

	public void set(int value) {
		if (value != 0)
			_bitSet.set(_bitIndex++);
		else
			_bitSet.clear(_bitIndex++);
		_length = Math.max(_length, _bitIndex);
	}

	public byte[] array() {
		return BitUtils.toByteArray(_bitSet);
	}

	public int toInt() {
		int value = 0;
		for (int i = 0; i < _length; i++) {
			value = value << 1;
			value |= _bitSet.get(i) ? 1 : 0;
		}
		return value;
	}

	public long toLong() {
		long value = 0;
		for (int i = 0; i < _length; i++) {
			value = value << 1;
			value |= _bitSet.get(i) ? 1 : 0;
		}
		return value;
	}

	public int size() {
		return _bitSet.size();
	}

	public int position() {
		return _bitIndex;
	}

	public void position(int index) {
		_bitIndex = index;
	}

	public int avaliable() {
		return _bitSet.size() - _bitIndex;
	}
}
