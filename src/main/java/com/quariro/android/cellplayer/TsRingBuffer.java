/*
 * A writer thread fills fixed-size blocks in one direct ByteBuffer, and a reader drains them as
 * contiguous runs of MPEG transport-stream packets. The writer takes a block with getWriteBuffer,
 * fills it, and commits it with submitBuffer, which advances writeIndex and signals the semaphore.
 * readPackets claims committed blocks through consume, finds 188- or 204-byte packet alignment
 * with syncToPacket, and returns the shared readView window. A 204-byte prefix before block 0 lets
 * compact copy a packet that straddles the ring's end so it reads contiguously. stop wakes a
 * waiting reader so readPackets returns null.
 */
package com.quariro.android.cellplayer;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import junit.framework.Assert;

/**
 * Ring buffer of TS blocks, filled block by block and read as whole TS packets.
 * 
 */

class TsRingBuffer implements TsBuffer{

    int	   blockSize;
    int	   blockCount;
    int	   dataSize;
    ByteBuffer buffer;
    ByteBuffer     readView;
    private ArrayList<ByteBuffer> slices;  // allocate temp slices that round robbins with getWriteBuffer/submitBuffer  

    int	   writeIndex;
    int	   readIndex;
	int	   lockedBlocks;
    int	   readBlocks;
    int    readPos;
    int	   availableBytes;  
    int    packetSize;
    int	   pendingBlocks;
    Semaphore semaphore;
    volatile boolean stopped;
    boolean started;
    boolean resetPending;
    int		mark;
    
    
    public TsRingBuffer(int _blockCount,int _blockSize){
    	dataSize = _blockCount*_blockSize;
    	// The extra 188+16 = 204 bytes sit before block 0 as room for compact, so block n starts
    	// at n*blockSize+204.
    	buffer = ByteBuffer.allocateDirect(dataSize+188+16);
    	blockSize = _blockSize;
    	readView = buffer.duplicate();
    	((Buffer) readView).clear();
    	((Buffer) readView).flip();
    	this.slices = new ArrayList<ByteBuffer>(4);
    	// Four slices match the limit of four locked blocks, so each in-flight block gets its own
    	// slice, picked by pos&3.
    	for(int i=0;i<4;i++)this.slices.add(i,buffer.slice());
    	blockCount = _blockCount;
		semaphore = new Semaphore(0,true);
		writeIndex = 0;
		readIndex = 0;
		lockedBlocks = 0;
		started = false;
		mark = 0;
		reset();
		stopped = false;
		resetPending = false;
    }
    
    private byte byteAt(int offset){
    	// Offsets past the end wrap by dataSize into block data, so sync checks can look ahead
    	// across the ring's end.
    	if(offset>=(dataSize+188+16))offset -= dataSize;
    	return buffer.get(offset);
    }
    
    private int consume(int numBlocks){
    	// waits until at least one block is pending, returns -1 once stopped with none pending
		while(true)
		{
			synchronized(this) {
				int  diff = this.writeIndex-this.readIndex;
				boolean underflow;
				int blocks = numBlocks;
				if(diff>0){
					underflow = false;
					blocks = (blocks>diff?diff:blocks);
				} else if(diff<0){
					underflow = false;
					blocks = (blocks>(blockCount-this.readIndex)?blockCount-this.readIndex:blocks);
				} else
					underflow = true;
				
				if(!underflow){
					// success path
					this.readIndex += blocks;
					this.readIndex %= this.blockCount;
					this.pendingBlocks -= blocks;
					this.readBlocks += blocks;

					return blocks;
				}
				if(stopped)return -1;
			}
			Log.w("DTV","Ts buffer underflow");
			// Equal indexes mean no pending block, so the reader waits for a submitBuffer or stop
			// release and retries.
			if(!stopped) try {  semaphore.acquire(); } catch (InterruptedException e) { throw sneakyThrow(e); }
		}
    }

    private synchronized void reset(){
		readIndex = writeIndex;
		pendingBlocks = 0;
		readPos = readIndex*blockSize + 188+16;
		availableBytes  = 0;
		packetSize = 0;
		readBlocks = 0;
    }
    
    private void compact(){
    	if(readPos>dataSize+188+16)readPos-=dataSize;
    	else if(dataSize-readPos+188+16 < packetSize){
    		if(availableBytes<dataSize+188+16-readPos)throw new RuntimeException("rewind failed\n");
    		else{
    			for(int i=readPos;i<dataSize+188+16;i++)buffer.put(i-dataSize, buffer.get(i));
    			readPos = 188+16-(dataSize+188+16-readPos);
    		}
    	}
    }
    
    private void syncToPacket(){
    	// force sync
    	if(byteAt(readPos)!=0x47){
    		packetSize = 0;
    		Log.w("DTV","Out of sync A");
    	}
    	
    	// With no known packet size, it sleeps until a block is pending and then scans for
    	// alignment under the lock.
    	if(packetSize==0){
    		try {
    			while(this.pendingBlocks==0&&!stopped)Thread.sleep(50);
    		} catch (InterruptedException ie) { ie.printStackTrace(); }
    		synchronized(this) {
    			while(packetSize==0){
    				while(byteAt(readPos)!=0x47){
    					// 816 is 4*204, the farthest offset the five-sync-byte check reads, so
    					// scanning stops unless more than that is buffered.
    					if(availableBytes<=0||availableBytes+pendingBlocks*blockSize<=816)break;
    					readPos++;
    					availableBytes--;
    				}
    				if(availableBytes+pendingBlocks*blockSize<=816||availableBytes==0)break;
    				packetSize = 188;
    				// Five sync bytes must be spaced 188 apart; if not, 204 is tried; if neither
    				// fits, the scan moves on one byte.
    				for (int i=0;i<5;i++)if(byteAt(readPos+188*i)!=0x47){packetSize=0;break;}
    				if(packetSize>0)break;
    				packetSize = 204;
    				for (int i=0;i<5;i++)if(byteAt(readPos+204*i)!=0x47){packetSize=0;break;}
    				if(packetSize==0){
    					readPos++;
    					availableBytes--;
    				}
    			}
    		}
    		Log.i("DTV","TS Synced @ "+packetSize);
    	}
    	compact();
    	if(byteAt(readPos)!=0x47){
    		packetSize = 0;
    		Log.w("DTV","Out of sync B");
    	}
    }
    
	public ByteBuffer readPackets(int bytes){
    	if(bytes<packetSize)throw new RuntimeException("TS Buffer Size must be at lest "+packetSize);
    	if(packetSize>0)bytes = (bytes/packetSize)*packetSize; // round down
    	while(true){
    		synchronized(this) {
    			// This counts blocks still holding unread bytes. For example, blockSize 1000 and
    			// availableBytes 1500 give 2, which getWriteBuffer keeps from being overwritten.
    			int  currentReadBlocks=(availableBytes+blockSize-1)/blockSize;
    			Assert.assertEquals("read block error "+currentReadBlocks+" "+availableBytes, true,readBlocks >= currentReadBlocks);
    			readBlocks = currentReadBlocks;
    		}

    		if(bytes>availableBytes){
    			int nb = consume((bytes-availableBytes+blockSize-1)/blockSize);
    			if(nb<0)return null;
    			availableBytes += nb*blockSize;
    		}
    		
    		syncToPacket();
    		if(availableBytes<0)throw new RuntimeException("buffer error");
    		if(packetSize>0)bytes = (bytes/packetSize)*packetSize; // round down    		
    		// A lost sync leaves packetSize at 0, so the loop runs again to claim more data and
    		// resync.
    		if(packetSize==0)continue;
    		if(availableBytes>=packetSize)break;
    	}
    	    	
    	// A read never crosses the end of the data region; the next call's compact wraps readPos.
    	if(readPos + bytes > dataSize + 188+16 ){
    		bytes = (dataSize+188+16-readPos)/packetSize*packetSize;
    	}
    	if(bytes>availableBytes){
    		bytes = availableBytes/packetSize*packetSize;
    	}
    	if(bytes<packetSize || readPos+bytes>readView.capacity() || bytes>availableBytes)throw new RuntimeException("buffer error "+bytes  + " " +availableBytes);   

		((Buffer) readView).limit(readPos +  bytes);
    	((Buffer) readView).position(readPos);
		readPos += bytes;
    	availableBytes -= bytes;
    	if(readView.get(readView.position())!=0x47)throw new RuntimeException("TS Sync Error\n");
    	// The same readView object is repositioned on every call, so a new call replaces the
    	// previous window.
    	return readView;
    }

	public void stop(){
		stopped = true;
		// The release wakes a reader blocked in consume, which then sees stopped.
		this.semaphore.release();
	}
	
	public synchronized ByteBuffer getWriteBuffer(){
		ByteBuffer	ret = null;
		// pos is the next block after those already handed out but not yet submitted.
		int  pos  = writeIndex+this.lockedBlocks;// blocks in flights
		
		if(resetPending){
			reset();
			resetPending = false;			
			return ret;
		}
		// Four blocks, plus those the reader still holds, are kept free; when that limit is
		// reached the caller gets null.
		if((pendingBlocks+lockedBlocks)==blockCount-readBlocks-4){return ret;}
		if(pos>=blockCount)pos-=this.blockCount;
		
		this.lockedBlocks++;
		if(this.lockedBlocks>4)throw new RuntimeException("Lock too much buffers for writing");
		ret = this.slices.get(pos&3);
		((Buffer) ret).clear();
		((Buffer) ret).position(pos*blockSize+188+16);
		((Buffer) ret).limit(ret.position()+blockSize);
		return ret;
	}
	
	public synchronized void submitBuffer(){
		lockedBlocks--;
		if(lockedBlocks<0)throw new RuntimeException("no buffer can be submitted");
		// Each submit commits the oldest locked block, so blocks must be submitted in the order
		// they were obtained.
		writeIndex++;
		pendingBlocks++;
		if(writeIndex>=blockCount)writeIndex = 0;
		
		if(resetPending){
			reset();
			resetPending = false;			
		}else{
			// Calling tryAcquire before release keeps at most one permit waiting.
			this.semaphore.tryAcquire();
			this.semaphore.release();         // trigger buffer				
		}
	}

	synchronized int getPendingBlocks() {
		return pendingBlocks;
	}
	
	public int getPacketSize(){return this.packetSize;}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The generic cast is erased, so the checked exception is thrown undeclared.
		throw (T) thrown;
	}

}
