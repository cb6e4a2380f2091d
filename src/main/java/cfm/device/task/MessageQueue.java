/*
 * A BoundedBuffer of Messages that can listen on a link, offering each received message to the
 * buffer.
 */
package cfm.device.task;

import cfm.message.Message;
import cfm.portal.MessageListener;

import util.BoundedBuffer;

		public class MessageQueue extends BoundedBuffer<Message> implements MessageListener
		{
			
			public void recieveLinkMessage(Message message)
			{
				// The result of offer is ignored, so a full buffer is left to BoundedBuffer and
				// any OverflowHandler given.
				this.offer(message);
			}

			public MessageQueue()
			{
				super();

			}

			public MessageQueue(int maxSize)
			{
				super(maxSize);
			}

			public MessageQueue(int maxSize,
					OverflowHandler<Message> overflowHandler)
			{
				super(maxSize, overflowHandler);
			}

		}
